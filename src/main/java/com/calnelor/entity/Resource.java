/*
 * Maps one row of the resource table, a permission code of an app that may hang under another
 * resource through parentId, and exposes it as a ResourceDto. Column-backed getters are in the
 * List JSON view; parentName, appName and children are transient, filled by callers and never
 * stored, and children is written only in the Info view, so a list response stays flat. Identity
 * follows the id that the database assigns on insert.
 */
package com.calnelor.entity;

import com.calnelor.domain.resource.ResourceDto;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedEntityGraph;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.Setter;
import org.hibernate.annotations.CreationTimestamp;

/**
 * A resource (a permission code) of an app. Two resources with the same id are equal.
 */
@Setter
@Entity
@Table(name = "resource")
@NamedEntityGraph(name = "Resource.graph")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Resource implements ResourceDto {

    private Long resourceId;
    private Long appId;
    private Long parentId;
    private String resourceCode;
    private String resourceName;
    private Integer resourceType;
    private Integer status;
    /** whether a company must also have the resource through a service package */
    private Boolean isServicePackage;
    private Date createTime;
    private String parentName;
    private String appName;
    // Transient tree of child resources; it stays null unless a caller builds it, and nothing here
    // keeps it in step with parentId.
    private List<Resource> children;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "resource_id")
    @JsonView(View.List.class)
    public Long getResourceId() {
        return resourceId;
    }

    @Column(name = "app_id")
    @JsonView(View.List.class)
    public Long getAppId() {
        return appId;
    }

    @Column(name = "parent_id")
    @JsonView(View.List.class)
    public Long getParentId() {
        return parentId;
    }

    @Column(name = "resource_code")
    @JsonView(View.List.class)
    public String getResourceCode() {
        return resourceCode;
    }

    @Column(name = "resource_name")
    @JsonView(View.List.class)
    public String getResourceName() {
        return resourceName;
    }

    @Column(name = "resource_type")
    @JsonView(View.List.class)
    public Integer getResourceType() {
        return resourceType;
    }

    @Column(name = "status")
    @JsonView(View.List.class)
    public Integer getStatus() {
        return status;
    }

    @Column(name = "is_service_package")
    @JsonView(View.List.class)
    public Boolean getIsServicePackage() {
        return isServicePackage;
    }

    @CreationTimestamp
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "create_time", updatable = false)
    @JsonView(View.List.class)
    public Date getCreateTime() {
        return createTime;
    }

    @Transient
    @JsonView(View.List.class)
    public String getParentName() {
        return parentName;
    }

    @Transient
    @JsonView(View.List.class)
    public String getAppName() {
        return appName;
    }

    @Transient
    @JsonView(View.Info.class)
    public List<Resource> getChildren() {
        return children;
    }

    @Override
    public boolean equals(Object o) {
        // Compares by id: two instances with resourceId 5 from different loads are equal, while an
        // unsaved one with a null id equals only itself.
        if (this == o) {
            return true;
        }
        if (!(o instanceof Resource) || resourceId == null) {
            return false;
        }
        // Reads the other side through getResourceId() rather than its field, so a lazy Hibernate
        // proxy, whose own fields stay unset, still compares by its id.
        return resourceId.equals(((Resource) o).getResourceId());
    }

    @Override
    public int hashCode() {
        // Without an id, the identity hash keeps unsaved instances apart; once the id is set the
        // hash follows it, matching equals, so the value changes when an instance is first saved.
        return resourceId == null ? System.identityHashCode(this) : Objects.hashCode(resourceId);
    }
}
