/*
 * JPA entity for the company_apply table, mapped through annotated getters with Lombok setters. It
 * has no entity listener and no relations, so tenantId and orgId are plain ids with no joined
 * objects. companyName and taxNum are stored in their own columns, apart from the JSON in
 * companyInfo.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Setter;
import org.hibernate.annotations.CreationTimestamp;

/**
 * An application for a company, made when an org of a tenant that audits new companies is created.
 */
@Setter
@Entity
@Table(name = "company_apply")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class CompanyApply {

    private Long id;
    private Long tenantId;
    /** the org that waits for the company */
    private Long orgId;
    private String companyName;
    private String taxNum;
    /** the company as applied for, in JSON */
    private String companyInfo;
    private Integer status;
    /** why the application was approved or declined */
    private String reason;
    private Date createTime;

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

    @Column(name = "org_id")
    @JsonView(View.List.class)
    public Long getOrgId() {
        return orgId;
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

    // @Lob maps this to a large text column. Nothing here parses or checks the JSON, so any string
    // is stored as it is.
    @Lob
    @Column(name = "company_info")
    @JsonView(View.List.class)
    public String getCompanyInfo() {
        return companyInfo;
    }

    @Column(name = "status")
    @JsonView(View.List.class)
    public Integer getStatus() {
        return status;
    }

    // Filled for both outcomes, approval and decline; it can stay null before either.
    @Column(name = "reason")
    @JsonView(View.List.class)
    public String getReason() {
        return reason;
    }

    // Set by Hibernate on insert and never changed by updates, because updatable is false.
    @CreationTimestamp
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "create_time", updatable = false)
    @JsonView(View.List.class)
    public Date getCreateTime() {
        return createTime;
    }
}
