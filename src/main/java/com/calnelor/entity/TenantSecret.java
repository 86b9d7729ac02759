/*
 * Maps the secret stored for a tenant, linked to it only by the tenantId column.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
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
 * The secret of a tenant.
 */
@Setter
@Entity
@Table(name = "tenant_secret")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class TenantSecret {

    private Long id;
    private Long tenantId;
    private String secret;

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

    // @JsonIgnore on the getter removes the whole property for Jackson, so the secret is never
    // written to JSON. With no annotated setter it is not read from JSON either, which leaves the
    // Lombok setter as the only way in.
    @Column(name = "secret")
    @JsonIgnore
    public String getSecret() {
        return secret;
    }
}
