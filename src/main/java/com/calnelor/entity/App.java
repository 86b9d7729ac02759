/*
 * JPA entity for the app table, mapped through annotated getters with Lombok setters. It has no
 * entity listener and no relations, and all three columns are in the List JSON view.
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
 * An application whose resources, resource sets and service packages the tenants use.
 */
@Setter
@Entity
@Table(name = "app")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class App {

    private Long appId;
    private String appName;
    private Integer status;

    // IDENTITY leaves the id to the database, so appId stays null until the row is inserted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "app_id")
    @JsonView(View.List.class)
    public Long getAppId() {
        return appId;
    }

    @Column(name = "app_name")
    @JsonView(View.List.class)
    public String getAppName() {
        return appName;
    }

    @Column(name = "status")
    @JsonView(View.List.class)
    public Integer getStatus() {
        return status;
    }
}
