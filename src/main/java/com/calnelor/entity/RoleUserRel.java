/*
 * Maps one row of role_user_rel, giving a user a role within a tenant, with the org id and rel
 * type recorded on the row. JPA calls EntitySaveListener's lifecycle callbacks for this entity, so
 * saving rows here also runs that listener. The role_id column is mapped twice: roleId is the
 * writable copy and the lazy role relation mirrors it, and this relation is the owning side that
 * Role's roleUserRels list is mapped by.
 */
package com.calnelor.entity;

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

/**
 * Binds a role to a user.
 */
@Setter
@Entity
@Table(name = "role_user_rel")
@EntityListeners(EntitySaveListener.class)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class RoleUserRel {

    private Long id;
    private Long tenantId;
    private Long roleId;
    // A plain column with no relation object, so the user is looked up separately.
    private Long userId;
    /** the org that gave the role (org roles only) */
    private Long orgId;
    /** the type of the role */
    private Integer relType;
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

    @Column(name = "user_id")
    @JsonView(View.List.class)
    public Long getUserId() {
        return userId;
    }

    @Column(name = "org_id")
    @JsonView(View.List.class)
    public Long getOrgId() {
        return orgId;
    }

    @Column(name = "rel_type")
    @JsonView(View.List.class)
    public Integer getRelType() {
        return relType;
    }

    // Written only in the Info view; Jackson creates an UnloadedRelationFilter and leaves the role
    // out whenever that filter's equals returns true for the value.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = UnloadedRelationFilter.class)
    @JsonView(View.Info.class)
    public Role getRole() {
        return role;
    }
}
