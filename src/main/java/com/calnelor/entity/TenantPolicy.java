/*
 * Maps one named policy value of a tenant: a tenant id, a policy name and the value as text. There
 * is no JPA relation to Tenant, so rows are looked up by tenantId and name. Because the value is a
 * string whatever the policy, readers compare or parse it themselves.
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
 * A named policy value of a tenant (such as createCompanyAudit).
 */
@Setter
@Entity
@Table(name = "tenant_policy")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class TenantPolicy {

    private Long id;
    private Long tenantId;
    private String name;
    /** the policy value, e.g. "1" for on */
    private String policy;

    // Generated by the database on insert, and null before the row is written.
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

    @Column(name = "name")
    @JsonView(View.List.class)
    public String getName() {
        return name;
    }

    @Column(name = "policy")
    @JsonView(View.List.class)
    public String getPolicy() {
        return policy;
    }
}
