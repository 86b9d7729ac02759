/*
 * Maps one row of the link table between tenants and companies, each pairing a tenant id with a
 * company id. Both ids are plain columns with no JPA relation, so a link is made or removed by
 * writing or deleting rows. Loading a link never loads the tenant or the company.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Setter;

/**
 * Links a tenant to a company it holds.
 */
@Setter
@Entity
@Table(name = "tenant_company_rel")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class TenantCompanyRel {

    private Long id;
    private Long tenantId;
    private Long companyId;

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
}
