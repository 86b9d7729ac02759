package com.calnelor.entity;

import com.calnelor.event.EntitySaveListener;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Setter;
import org.hibernate.annotations.CreationTimestamp;

/**
 * A company number of an org.
 */
@Setter
@Entity
@Table(name = "org_company_rel")
@EntityListeners(EntitySaveListener.class)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class OrgCompanyRel {

    private Long id;
    private Long orgStructId;
    private String companyNo;
    private Date createTime;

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

    @CreationTimestamp
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "create_time", updatable = false)
    @JsonView(View.List.class)
    public Date getCreateTime() {
        return createTime;
    }
}
