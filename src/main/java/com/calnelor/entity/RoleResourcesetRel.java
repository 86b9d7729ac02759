/*
 * Maps one row of role_resourceset_rel, binding a resource set id to a role id within a tenant;
 * Role reads these rows through its inverse roleResourcesetRels list. The role_id column is mapped
 * twice: roleId is the writable copy and the lazy role relation only mirrors it, so a binding is
 * saved by setting roleId.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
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
 * Binds a resource set to a role.
 */
@Setter
@Entity
@Table(name = "role_resourceset_rel")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class RoleResourcesetRel {

    private Long id;
    private Long tenantId;
    private Long roleId;
    /** the resource set id */
    private Long resousesetId;
    private Role role;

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

    @Column(name = "role_id")
    @JsonView(View.List.class)
    public Long getRoleId() {
        return roleId;
    }

    // JPQL and derived repository queries must use the property name resousesetId, not the column
    // name.
    @Column(name = "resourceset_id")
    @JsonView(View.List.class)
    public Long getResousesetId() {
        return resousesetId;
    }

    // NO_CONSTRAINT stops schema generation from adding a foreign key on role_id, and @JsonIgnore
    // keeps serialization from loading the lazy role.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @JsonIgnore
    public Role getRole() {
        return role;
    }
}
