/*
 * Maps one row of role_service_package_rel, pairing a role id with a service package id, together
 * with a status, the binding user's id and a creation time. Only ids are stored, with no relation
 * objects, so reading the role or package behind a row takes a separate lookup.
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
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Setter;
import org.hibernate.annotations.CreationTimestamp;

/**
 * Binds a preset role to the service package it was made from.
 */
@Setter
@Entity
@Table(name = "role_service_package_rel")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class RoleServicePackage {

    private Long id;
    private Long roleId;
    private Long servicePackageId;
    private Integer status;
    /** the user who bound them */
    private Long userId;
    private Date createTime;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    @JsonView(View.List.class)
    public Long getId() {
        return id;
    }

    @Column(name = "role_id")
    @JsonView(View.List.class)
    public Long getRoleId() {
        return roleId;
    }

    @Column(name = "service_package_id")
    @JsonView(View.List.class)
    public Long getServicePackageId() {
        return servicePackageId;
    }

    // Integer status with no values defined here; null is allowed.
    @Column(name = "status")
    @JsonView(View.List.class)
    public Integer getStatus() {
        return status;
    }

    @Column(name = "user_id")
    @JsonView(View.List.class)
    public Long getUserId() {
        return userId;
    }

    // Hibernate stamps this when the row is inserted, and updatable = false keeps any later update
    // from changing it, so it records when the binding was made.
    @CreationTimestamp
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "create_time", updatable = false)
    @JsonView(View.List.class)
    public Date getCreateTime() {
        return createTime;
    }
}
