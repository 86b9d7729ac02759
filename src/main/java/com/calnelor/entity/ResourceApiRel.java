/*
 * Maps one row of resource_api_rel, which pairs a resource id with a service api id so that the
 * api is tied to that permission, and records the name of whoever created the pairing. Both sides
 * are plain id columns with no relation objects, so nothing here checks that either id exists or
 * that a pair is stored only once.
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
 * Binds a service api to a resource.
 */
@Setter
@Entity
@Table(name = "resource_api_rel")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class ResourceApiRel {

    private Long id;
    private Long resourceId;
    private Long serviceApiId;
    private String createUserName;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    @JsonView(View.List.class)
    public Long getId() {
        return id;
    }

    @Column(name = "resource_id")
    @JsonView(View.List.class)
    public Long getResourceId() {
        return resourceId;
    }

    @Column(name = "service_api_id")
    @JsonView(View.List.class)
    public Long getServiceApiId() {
        return serviceApiId;
    }

    @Column(name = "create_user_name")
    @JsonView(View.List.class)
    public String getCreateUserName() {
        return createUserName;
    }
}
