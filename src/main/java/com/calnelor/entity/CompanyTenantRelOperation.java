/*
 * Maps one row of company_tenant_rel_operation, an invitation or unrelate record that also works
 * as a CompanyTenantRelOperationDto. It stores copied ids, codes and names of both companies and
 * both tenants as plain columns, so reading it needs no join. JPA goes through the annotated
 * getters and the Lombok setters. Before insert, a hook fills the creating tenant from the user in
 * context. The company relation is only a lazy, read-only view over company_id.
 */
package com.calnelor.entity;

import com.calnelor.domain.company.CompanyTenantRelOperationDto;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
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
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Setter;

/**
 * An invitation to share a company with another tenant, or the end of such a sharing, with the
 * companies and tenants of both sides as they were then.
 */
@Setter
@Entity
@Table(name = "company_tenant_rel_operation")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class CompanyTenantRelOperation implements CompanyTenantRelOperationDto {

    // The database identity column fills this in on insert; it is null until the row is persisted.
    private Long id;
    /** 0 invitation, 1 unrelate */
    private Integer operationType;
    /** state of an invitation (CompanyTenantRelOperationDto.Status) */
    private Integer status;
    /** the tenant of the user who made the operation */
    private Long createrTenantId;
    // This value is also the fallback for createrTenantId when no user is in context at persist
    // time.
    private Long tenantId;
    private String tenantCode;
    private String tenantName;
    // Set the company through this id, not through the company relation, which maps the same
    // column as read-only.
    private Long companyId;
    private String companyCode;
    private String companyName;
    private String taxNum;
    // The host and related groups are plain copied values with no relation or constraint, so
    // nothing keeps them in step with the current tenant and company rows.
    private Long hostTenantId;
    private String hostTenantCode;
    private String hostTenantName;
    private Long relatedTenantId;
    private String relatedTenantCode;
    private String relatedTenantName;
    private Long relatedCompanyId;
    private String relatedCompanyCode;
    private String relatedCompanyName;
    private String relatedTaxNum;
    // This is a copied id and name like the others, with no mapped relation.
    private Long invitingCompanyId;
    private String invitingCompanyName;
    // This is a plain Integer with no default, so it is null unless the caller sets it.
    private Integer switches;
    private Date invoiceStartDate;
    private Date statementStartDate;
    private String inviteRemark;
    private Company company;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    @JsonView(View.List.class)
    public Long getId() {
        return id;
    }

    @Column(name = "operation_type")
    @JsonView(View.List.class)
    public Integer getOperationType() {
        return operationType;
    }

    @Column(name = "status")
    @JsonView(View.List.class)
    public Integer getStatus() {
        return status;
    }

    @Column(name = "creater_tenant_id")
    @JsonView(View.List.class)
    public Long getCreaterTenantId() {
        return createrTenantId;
    }

    @Column(name = "tenant_id")
    @JsonView(View.List.class)
    public Long getTenantId() {
        return tenantId;
    }

    @Column(name = "tenant_code")
    @JsonView(View.List.class)
    public String getTenantCode() {
        return tenantCode;
    }

    @Column(name = "tenant_name")
    @JsonView(View.List.class)
    public String getTenantName() {
        return tenantName;
    }

    @Column(name = "company_id")
    @JsonView(View.List.class)
    public Long getCompanyId() {
        return companyId;
    }

    @Column(name = "company_code")
    @JsonView(View.List.class)
    public String getCompanyCode() {
        return companyCode;
    }

    @Column(name = "company_name")
    @JsonView(View.List.class)
    public String getCompanyName() {
        return companyName;
    }

    @Column(name = "tax_num")
    @JsonView(View.List.class)
    public String getTaxNum() {
        return taxNum;
    }

    @Column(name = "host_tenant_id")
    @JsonView(View.List.class)
    public Long getHostTenantId() {
        return hostTenantId;
    }

    @Column(name = "host_tenant_code")
    @JsonView(View.List.class)
    public String getHostTenantCode() {
        return hostTenantCode;
    }

    @Column(name = "host_tenant_name")
    @JsonView(View.List.class)
    public String getHostTenantName() {
        return hostTenantName;
    }

    @Column(name = "related_tenant_id")
    @JsonView(View.List.class)
    public Long getRelatedTenantId() {
        return relatedTenantId;
    }

    @Column(name = "related_tenant_code")
    @JsonView(View.List.class)
    public String getRelatedTenantCode() {
        return relatedTenantCode;
    }

    @Column(name = "related_tenant_name")
    @JsonView(View.List.class)
    public String getRelatedTenantName() {
        return relatedTenantName;
    }

    @Column(name = "related_company_id")
    @JsonView(View.List.class)
    public Long getRelatedCompanyId() {
        return relatedCompanyId;
    }

    @Column(name = "related_company_code")
    @JsonView(View.List.class)
    public String getRelatedCompanyCode() {
        return relatedCompanyCode;
    }

    @Column(name = "related_company_name")
    @JsonView(View.List.class)
    public String getRelatedCompanyName() {
        return relatedCompanyName;
    }

    @Column(name = "related_tax_num")
    @JsonView(View.List.class)
    public String getRelatedTaxNum() {
        return relatedTaxNum;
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

    @Column(name = "invite_remark")
    @JsonView(View.List.class)
    public String getInviteRemark() {
        return inviteRemark;
    }

    // The company loads lazily on first access. Because insertable and updatable are false,
    // assigning a different Company object never changes company_id. NO_CONSTRAINT stops schema
    // generation from adding a foreign key. The value reaches JSON only under View.Info or a
    // subview, and only when UnloadedRelationFilter does not filter it out.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "company_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = UnloadedRelationFilter.class)
    @JsonView(View.Info.class)
    public Company getCompany() {
        return company;
    }

    /**
     * Records the current user's tenant (or, without one, the operation's tenant) as the creating
     * tenant.
     */
    @PrePersist
    void fillCreaterTenantId() {
        // Only a null value is filled, so a creating tenant the caller set beforehand is kept. The
        // hook runs on persist only, never on update.
        if (this.createrTenantId == null) {
            IAuthorizedUser authorizedUser = UserInfoHolder.get();
            // Example: a user of tenant 7 saving a row whose tenantId is 9 stores 7. With no user,
            // 9 is stored. With no user and a null tenantId, the column stays null.
            this.createrTenantId = authorizedUser != null ? authorizedUser.getTenantId() : this.tenantId;
        }
    }
}
