/*
 * Maps one row of org_user_rel, linking a user id to an org structure id within a tenant; JPA
 * reads the mapping from the annotated getters and writes through the Lombok setters. The
 * org_struct_id column is mapped twice: the scalar orgStructId is the writable copy, and the lazy
 * org relation is a read-only view of the same row that is kept out of JSON.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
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
 * Binds a user to an org.
 */
@Setter
@Entity
@Table(name = "org_user_rel")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class OrgUserRel {

    private Long id;
    private Long tenantId;
    private Long orgStructId;
    private Long userId;
    private Boolean fullSelectedFlag;
    // Loaded lazily from org_struct_id, and setting it changes nothing in the database, so a row
    // is pointed at another org by setting orgStructId.
    private OrgStruct org;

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

    @Column(name = "org_struct_id")
    @JsonView(View.List.class)
    public Long getOrgStructId() {
        return orgStructId;
    }

    @Column(name = "user_id")
    @JsonView(View.List.class)
    public Long getUserId() {
        return userId;
    }

    @Column(name = "full_selected_flag")
    @JsonView(View.List.class)
    public Boolean getFullSelectedFlag() {
        return fullSelectedFlag;
    }

    // NO_CONSTRAINT keeps schema generation from creating a foreign key, so a row may name an org
    // id that has no OrgStruct row.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_struct_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @JsonIgnore
    public OrgStruct getOrg() {
        return org;
    }
}
