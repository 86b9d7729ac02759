/*
 * JPA entity for the company table, audited by Envers, mapped through annotated getters with
 * Lombok setters. The tenant_id column is mapped twice. getHostTenantId reads and writes it, while
 * getHostTenant maps the same column read-only as a lazy Tenant. Changing the tenant therefore
 * means setting hostTenantId, not hostTenant. EntitySaveListener also receives this entity's
 * lifecycle events.
 */
package com.calnelor.entity;

import com.calnelor.domain.company.CompanyDto;
import com.calnelor.event.EntitySaveListener;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Setter;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

/**
 * A company (tax subject). Its history is kept with Envers.
 */
@Setter
@Entity
@Table(name = "company")
@Audited
@EntityListeners(EntitySaveListener.class)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Company implements CompanyDto<OrgStruct> {

    private Long companyId;
    private String companyCode;
    private String companyName;
    private String taxNum;
    /** the tenant the company belongs to */
    private Long hostTenantId;
    private Integer status;
    private Tenant hostTenant;

    // IDENTITY: the database assigns companyId on insert, so it is null before then.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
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

    @Column(name = "tenant_id")
    @JsonView(View.List.class)
    public Long getHostTenantId() {
        return hostTenantId;
    }

    @Column(name = "status")
    @JsonView(View.List.class)
    public Integer getStatus() {
        return status;
    }

    // insertable and updatable false are what let tenant_id be mapped a second time here.
    // NO_CONSTRAINT asks schema generation not to add a foreign key. @NotAudited keeps the id in
    // revisions but not the Tenant. UnloadedRelationFilter decides, through its equals, whether
    // the value is left out of JSON, and the relation appears only in the Info view.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @NotAudited
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = UnloadedRelationFilter.class)
    @JsonView(View.Info.class)
    public Tenant getHostTenant() {
        return hostTenant;
    }
}
