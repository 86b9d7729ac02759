/*
 * JPA entity for company_service_rel, mapped through annotated getters with Lombok setters.
 * service_package_id is mapped twice: getServicePackageId is the writable column, and
 * getServicePackage reads the same column as a lazy, read-only ServicePackage. Binding another
 * package therefore means setting servicePackageId. The relation appears only in the Info JSON
 * view, subject to UnloadedRelationFilter.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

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
import javax.persistence.Table;

import lombok.Setter;

/**
 * Binds a service package to a company of a tenant.
 */
@Setter
@Entity
@Table(name = "company_service_rel")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class CompanyServiceRel {

    private Long id;
    private Long tenantId;
    private Long companyId;
    private Long servicePackageId;
    private Integer status;
    private String operateReason;
    private String remarks;
    private ServicePackage servicePackage;

    // IDENTITY: the database assigns the id on insert.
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

    @Column(name = "service_package_id")
    @JsonView(View.List.class)
    public Long getServicePackageId() {
        return servicePackageId;
    }

    @Column(name = "status")
    @JsonView(View.List.class)
    public Integer getStatus() {
        return status;
    }

    @Column(name = "operate_reason")
    @JsonView(View.List.class)
    public String getOperateReason() {
        return operateReason;
    }

    @Column(name = "remarks")
    @JsonView(View.List.class)
    public String getRemarks() {
        return remarks;
    }

    // insertable and updatable false keep JPA from writing the column through this relation, and
    // NO_CONSTRAINT asks for no foreign key in a generated schema. After setServicePackageId, an
    // already loaded servicePackage still points at the old package until the entity is reloaded.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_package_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = UnloadedRelationFilter.class)
    @JsonView(View.Info.class)
    public ServicePackage getServicePackage() {
        return servicePackage;
    }
}
