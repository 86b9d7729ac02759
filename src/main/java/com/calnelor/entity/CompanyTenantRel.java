/*
 * JPA entity for company_tenant_rel, linking a company of one tenant with a company of another,
 * mapped through annotated getters with Lombok setters. Each of the four id columns is mapped
 * twice: once as a writable Long and once as a lazy, read-only relation. The named graph
 * CompanyTenantRel.graph lists all four relations so that one query can fetch them together. The
 * transient getters read names, codes and tax numbers off those relations and return null when a
 * relation is null. The host tenant fields stay null until fillHostTenant or their setters are
 * called.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.Setter;

/**
 * Shares a company of a tenant with another tenant. The names, codes and tax numbers are read from
 * the company and tenant on each side.
 */
@Setter
@Entity
@Table(name = "company_tenant_rel")
@NamedEntityGraph(name = "CompanyTenantRel.graph", attributeNodes = {
        @NamedAttributeNode("company"),
        @NamedAttributeNode("tenant"),
        @NamedAttributeNode("relatedCompany"),
        @NamedAttributeNode("relatedTenant")
})
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class CompanyTenantRel {

    private Long id;
    /** the tenant that shares the company */
    private Long tenantId;
    private Long companyId;
    /** the tenant the company is shared with */
    private Long relatedTenantId;
    /** the company of the related tenant */
    private Long relatedCompanyId;
    // invitingCompanyName is a column of its own, not read from a Company, so it keeps the stored
    // text even if that company's name later changes.
    private Long invitingCompanyId;
    private String invitingCompanyName;
    /** what is shared, as Switch bits */
    private Integer switches;
    private Date invoiceStartDate;
    private Date statementStartDate;
    private Date invoiceGrantedTime;
    private Date statementGrantedTime;
    private Company company;
    private Tenant tenant;
    private Company relatedCompany;
    private Tenant relatedTenant;
    /** the host tenant of the company, when filled by {@link #fillHostTenant(Tenant)} */
    private Long hostTenantId;
    // Like hostTenantId, no column backs this field, because its getter is @Transient; only
    // fillHostTenant or the Lombok setter sets it.
    private String hostTenantCode;
    private String hostTenantName;

    // IDENTITY: the database assigns the id on insert, so it is null before then.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    @JsonView(View.List.class)
    public Long getId() {
        return id;
    }

    @Column(name = "tenant_id")
    @JsonView(View.List.class)
    public Long getTenantId() {
        return tenantId;
    }

    @Column(name = "company_id")
    @JsonView(View.List.class)
    public Long getCompanyId() {
        return companyId;
    }

    @Column(name = "related_tenant_id")
    @JsonView(View.List.class)
    public Long getRelatedTenantId() {
        return relatedTenantId;
    }

    @Column(name = "related_company_id")
    @JsonView(View.List.class)
    public Long getRelatedCompanyId() {
        return relatedCompanyId;
    }

    @Column(name = "inviting_company_id")
    @JsonView(View.List.class)
    public Long getInvitingCompanyId() {
        return invitingCompanyId;
    }

    @Column(name = "inviting_company_name")
    @JsonView(View.List.class)
    public String getInvitingCompanyName() {
        return invitingCompanyName;
    }

    @Column(name = "switches")
    @JsonView(View.List.class)
    public Integer getSwitches() {
        return switches;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "invoice_start_date")
    @JsonView(View.List.class)
    public Date getInvoiceStartDate() {
        return invoiceStartDate;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "statement_start_date")
    @JsonView(View.List.class)
    public Date getStatementStartDate() {
        return statementStartDate;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "invoice_granted_time")
    @JsonView(View.List.class)
    public Date getInvoiceGrantedTime() {
        return invoiceGrantedTime;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "statement_granted_time")
    @JsonView(View.List.class)
    public Date getStatementGrantedTime() {
        return statementGrantedTime;
    }

    // insertable and updatable false let this relation share company_id with getCompanyId, which
    // alone writes it; setting company does not change the stored id. LAZY means the Company loads
    // on first access unless CompanyTenantRel.graph fetched it. The relation is in the Info view
    // only, subject to UnloadedRelationFilter.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "company_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = UnloadedRelationFilter.class)
    @JsonView(View.Info.class)
    public Company getCompany() {
        return company;
    }

    // Shares tenant_id with getTenantId in the same read-only, lazy way.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = UnloadedRelationFilter.class)
    @JsonView(View.Info.class)
    public Tenant getTenant() {
        return tenant;
    }

    // Shares related_company_id with getRelatedCompanyId in the same read-only, lazy way.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "related_company_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = UnloadedRelationFilter.class)
    @JsonView(View.Info.class)
    public Company getRelatedCompany() {
        return relatedCompany;
    }

    // Shares related_tenant_id with getRelatedTenantId in the same read-only, lazy way.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "related_tenant_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = UnloadedRelationFilter.class)
    @JsonView(View.Info.class)
    public Tenant getRelatedTenant() {
        return relatedTenant;
    }

    // Not a column. Jackson still writes it in the List view, as null unless fillHostTenant ran
    // first.
    @Transient
    @JsonView(View.List.class)
    public Long getHostTenantId() {
        return hostTenantId;
    }

    @Transient
    @JsonView(View.List.class)
    public String getHostTenantCode() {
        return hostTenantCode;
    }

    @Transient
    @JsonView(View.List.class)
    public String getHostTenantName() {
        return hostTenantName;
    }

    // Reads through the lazy company relation, so serializing the List view touches it. When
    // company is an unfetched proxy, the call needs an open session to load it, which fetching
    // with CompanyTenantRel.graph avoids. If company_id is null, company is null and this returns
    // null.
    @Transient
    @JsonView(View.List.class)
    public String getCompanyName() {
        return company == null ? null : company.getCompanyName();
    }

    @Transient
    @JsonView(View.List.class)
    public String getTaxNum() {
        return company == null ? null : company.getTaxNum();
    }

    // Same null rule, applied to tenant. The flat values are in the List view, while the relation
    // objects themselves are in Info.
    @Transient
    @JsonView(View.List.class)
    public String getTenantCode() {
        return tenant == null ? null : tenant.getTenantCode();
    }

    @Transient
    @JsonView(View.List.class)
    public String getTenantName() {
        return tenant == null ? null : tenant.getTenantName();
    }

    // Unlike the company itself, the related company also exposes its code; each of these three
    // getters returns null when relatedCompany is null.
    @Transient
    @JsonView(View.List.class)
    public String getRelatedCompanyCode() {
        return relatedCompany == null ? null : relatedCompany.getCompanyCode();
    }

    @Transient
    @JsonView(View.List.class)
    public String getRelatedCompanyName() {
        return relatedCompany == null ? null : relatedCompany.getCompanyName();
    }

    @Transient
    @JsonView(View.List.class)
    public String getRelatedTaxNum() {
        return relatedCompany == null ? null : relatedCompany.getTaxNum();
    }

    // Same null rule, applied to relatedTenant.
    @Transient
    @JsonView(View.List.class)
    public String getRelatedTenantCode() {
        return relatedTenant == null ? null : relatedTenant.getTenantCode();
    }

    @Transient
    @JsonView(View.List.class)
    public String getRelatedTenantName() {
        return relatedTenant == null ? null : relatedTenant.getTenantName();
    }

    /**
     * Fills the host tenant fields from the company's host tenant.
     */
    public void fillHostTenant(Tenant hostTenant) {
        // The argument is not checked against the company's host tenant, so whatever Tenant is
        // given is copied. A null argument throws NullPointerException here, before any field is
        // set.
        this.hostTenantId = hostTenant.getTenantId();
        this.hostTenantCode = hostTenant.getTenantCode();
        this.hostTenantName = hostTenant.getTenantName();
    }
}
