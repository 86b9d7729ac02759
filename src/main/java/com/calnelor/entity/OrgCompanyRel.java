/*
 * Maps one row of org_company_rel, which pairs an org, by its orgStructId, with one company number
 * string; JPA accesses the columns through the getters.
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
 * A company number of an org.
 */
@Setter
@Entity
@Table(name = "org_company_rel")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class OrgCompanyRel {

    private Long id;
    // This is a plain org id with no mapped relation, so removing the org through JPA does not
    // remove these rows.
    private Long orgStructId;
    // Nothing in this mapping stops the same number from being stored twice for one org.
    private String companyNo;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    @JsonView(View.List.class)
    public Long getId() {
        return id;
    }

    @Column(name = "org_struct_id")
    @JsonView(View.List.class)
    public Long getOrgStructId() {
        return orgStructId;
    }

    @Column(name = "company_no")
    @JsonView(View.List.class)
    public String getCompanyNo() {
        return companyNo;
    }
}
