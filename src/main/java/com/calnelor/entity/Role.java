/*
 * Maps one row of role, a tenant's role with a code, name, status and type, exposed as a RoleDto.
 * Its user and resource-set bindings are read-only lazy lists owned by RoleUserRel and
 * RoleResourcesetRel, whose role relations are not insertable, so bindings change only by saving
 * those rel rows with roleId set. The transient getters, such as user count, tenant ids, resource
 * sets, resources, and package and app names, are filled by callers for a response and never
 * stored. Before the first insert, prePersist supplies a default type.
 */
package com.calnelor.entity;

import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.domain.resource.ResourceDto;
import com.calnelor.domain.resource.ResourcesetDto;
import com.calnelor.domain.tenant.RoleDto;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.Setter;
import org.hibernate.annotations.CreationTimestamp;

/**
 * A role of a tenant.
 */
@Setter
@Entity
@Table(name = "role")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Role implements RoleDto {

    private Long id;
    /** tenant of the role; 0 for a template copied into tenants, -1 for a preset role */
    private Long tenantId;
    private String code;
    private String name;
    private String roleDesc;
    private Integer status;
    /** role type (see RoleTypeEnum) */
    private Integer type;
    /** the role this one was derived from */
    private Long fromRoleId;
    /** the org an org role is made for */
    private Long orgId;
    private Date createTime;
    private List<RoleUserRel> roleUserRels;
    private List<RoleResourcesetRel> roleResourcesetRels;
    /** number of users bound to the role, filled on request */
    private Long userCnt;
    /** tenants that hold roles derived from this one */
    private Set<Long> tenantIds;
    private Set<Long> resourcesetIds;
    private Set<ResourcesetDto> resourcesets;
    private Set<ResourceDto> resources;
    /** of a preset role: its service package's name and that package's app's name */
    private String servicePackageName;
    private String appName;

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

    @Column(name = "code")
    @JsonView(View.List.class)
    public String getCode() {
        return code;
    }

    @Column(name = "name")
    @JsonView(View.List.class)
    public String getName() {
        return name;
    }

    @Column(name = "role_desc")
    @JsonView(View.List.class)
    public String getRoleDesc() {
        return roleDesc;
    }

    @Column(name = "status")
    @JsonView(View.List.class)
    public Integer getStatus() {
        return status;
    }

    @Column(name = "type")
    @JsonView(View.List.class)
    public Integer getType() {
        return type;
    }

    @Column(name = "from_role_id")
    @JsonView(View.List.class)
    public Long getFromRoleId() {
        return fromRoleId;
    }

    @Column(name = "org_id")
    @JsonView(View.List.class)
    public Long getOrgId() {
        return orgId;
    }

    // Hibernate fills this at insert, and updatable = false keeps later updates from overwriting
    // it.
    @CreationTimestamp
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "create_time", updatable = false)
    @JsonView(View.List.class)
    public Date getCreateTime() {
        return createTime;
    }

    // mappedBy makes this the inverse side, so adding to or removing from the list writes nothing;
    // reading it needs an open session for the lazy load, and @JsonIgnore keeps serialization from
    // triggering that load.
    @OneToMany(mappedBy = "role", fetch = FetchType.LAZY)
    @JsonIgnore
    public List<RoleUserRel> getRoleUserRels() {
        return roleUserRels;
    }

    // Uses the same inverse, lazy, JSON-hidden mapping as the user bindings, here over the
    // resource-set bindings.
    @OneToMany(mappedBy = "role", fetch = FetchType.LAZY)
    @JsonIgnore
    public List<RoleResourcesetRel> getRoleResourcesetRels() {
        return roleResourcesetRels;
    }

    // Transient and null unless a caller sets it; it is never read from or written to the role
    // table.
    @Transient
    @JsonView(View.List.class)
    public Long getUserCnt() {
        return userCnt;
    }

    @Transient
    @JsonView(View.List.class)
    public Set<Long> getTenantIds() {
        return tenantIds;
    }

    @Transient
    @JsonView(View.List.class)
    public Set<Long> getResourcesetIds() {
        return resourcesetIds;
    }

    // Written only when the active JSON view is View.Info or a subtype of it, unlike the id set
    // above, which is in the List view.
    @Transient
    @JsonView(View.Info.class)
    public Set<ResourcesetDto> getResourcesets() {
        return resourcesets;
    }

    @Transient
    @JsonView(View.Info.class)
    public Set<ResourceDto> getResources() {
        return resources;
    }

    @Transient
    @JsonView(View.List.class)
    public String getServicePackageName() {
        return servicePackageName;
    }

    @Transient
    @JsonView(View.List.class)
    public String getAppName() {
        return appName;
    }

    /**
     * A role saved without a type is a global one.
     */
    @PrePersist
    public void prePersist() {
        // Runs once before insert, not on update; an explicit type is kept and only null is
        // replaced, so a role saved with a null type is stored with RoleTypeEnum.GLOBAL's type.
        if (type == null) {
            type = RoleTypeEnum.GLOBAL.getType();
        }
    }
}
