/*
 * Maps one row of resourceset, a named and coded group of resources within an app, exposed as a
 * ResourcesetDto. Membership lives in other tables that refer to resourcesetId, not in this row,
 * so adding a resource or binding a role or a service package means saving those rows. JPA reads
 * the mapping from the getters and writes through the Lombok setters, and all columns are in the
 * List JSON view.
 */
package com.calnelor.entity;

import com.calnelor.domain.resource.ResourcesetDto;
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
 * A set of resources, bound to roles and service packages.
 */
@Setter
@Entity
@Table(name = "resourceset")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Resourceset implements ResourcesetDto {

    private Long resourcesetId;
    private Long appId;
    private String resourcesetCode;
    private String resourcesetName;
    private String resourcesetDesc;
    private Integer status;
    /** the role whose own resource set this is, if any */
    private Long roleId;

    // The id comes from the database identity column on insert and stays null before the first
    // save.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "resourceset_id")
    @JsonView(View.List.class)
    public Long getResourcesetId() {
        return resourcesetId;
    }

    @Column(name = "app_id")
    @JsonView(View.List.class)
    public Long getAppId() {
        return appId;
    }

    @Column(name = "resourceset_code")
    @JsonView(View.List.class)
    public String getResourcesetCode() {
        return resourcesetCode;
    }

    @Column(name = "resourceset_name")
    @JsonView(View.List.class)
    public String getResourcesetName() {
        return resourcesetName;
    }

    @Column(name = "resourceset_desc")
    @JsonView(View.List.class)
    public String getResourcesetDesc() {
        return resourcesetDesc;
    }

    @Column(name = "status")
    @JsonView(View.List.class)
    public Integer getStatus() {
        return status;
    }

    // Nullable Long column, so a set that belongs to no role keeps null here.
    @Column(name = "role_id")
    @JsonView(View.List.class)
    public Long getRoleId() {
        return roleId;
    }
}
