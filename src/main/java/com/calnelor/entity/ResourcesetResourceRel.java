/*
 * Maps one row of resourceset_resource_rel, a pair of a resource set id and a resource id that
 * puts one resource into one set. Only ids are stored, with no relation objects, so listing a
 * set's resources takes a separate query on resourcesetId.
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
 * Binds a resource to a resource set.
 */
@Setter
@Entity
@Table(name = "resourceset_resource_rel")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class ResourcesetResourceRel {

    private Long id;
    private Long resourcesetId;
    private Long resourceId;

    // Surrogate key assigned by the database identity column; the pair itself is not the key.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    @JsonView(View.List.class)
    public Long getId() {
        return id;
    }

    @Column(name = "resourceset_id")
    @JsonView(View.List.class)
    public Long getResourcesetId() {
        return resourcesetId;
    }

    @Column(name = "resource_id")
    @JsonView(View.List.class)
    public Long getResourceId() {
        return resourceId;
    }
}
