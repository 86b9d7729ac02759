/*
 * Maps one row of service_resourceset_rel, placing one resource set id in one service package id,
 * and records the name of the user who made the pairing. Only ids are stored, with no relation
 * objects, and nothing here fills ServicePackage's transient resourcesets from these rows.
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
 * Binds a resource set to a service package.
 */
@Setter
@Entity
@Table(name = "service_resourceset_rel")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class ServiceResourcesetRel {

    private Long id;
    private Long servicePackageId;
    private Long resourcesetId;
    private String createUserName;

    // Surrogate key from the database identity column; nothing here stops the same pair from being
    // stored twice.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    @JsonView(View.List.class)
    public Long getId() {
        return id;
    }

    @Column(name = "service_package_id")
    @JsonView(View.List.class)
    public Long getServicePackageId() {
        return servicePackageId;
    }

    @Column(name = "resourceset_id")
    @JsonView(View.List.class)
    public Long getResourcesetId() {
        return resourcesetId;
    }

    @Column(name = "create_user_name")
    @JsonView(View.List.class)
    public String getCreateUserName() {
        return createUserName;
    }
}
