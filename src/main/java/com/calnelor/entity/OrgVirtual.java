/*
 * Maps one row of org_virtual: a code and a name for a virtual org held under a tenant and tied to
 * one org of the tree by orgStructId, with JPA property access through the annotated getters and
 * Lombok setters. Every column is in the List JSON view, and no relation object is mapped, so the
 * linked org must be looked up by its id.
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
 * A virtual org, related to an org of the tree.
 */
@Setter
@Entity
@Table(name = "org_virtual")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class OrgVirtual {

    private Long id;
    private Long tenantId;
    /** the org the virtual org is related to */
    private Long orgStructId;
    private String orgVirtualCode;
    private String orgVirtualName;
    private Integer status;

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

    @Column(name = "org_struct_id")
    @JsonView(View.List.class)
    public Long getOrgStructId() {
        return orgStructId;
    }

    @Column(name = "org_virtual_code")
    @JsonView(View.List.class)
    public String getOrgVirtualCode() {
        return orgVirtualCode;
    }

    @Column(name = "org_virtual_name")
    @JsonView(View.List.class)
    public String getOrgVirtualName() {
        return orgVirtualName;
    }

    // Kept as a raw Integer; no values are defined or checked here, so null is allowed.
    @Column(name = "status")
    @JsonView(View.List.class)
    public Integer getStatus() {
        return status;
    }
}
