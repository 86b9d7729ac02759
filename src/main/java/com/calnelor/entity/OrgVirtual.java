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
import org.hibernate.annotations.UpdateTimestamp;

/**
 * A virtual org, related to an org of the tree.
 */
@Setter
@Entity
@Table(name = "org_virtual")
@EntityListeners(EntitySaveListener.class)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class OrgVirtual {

    private Long id;
    private Long tenantId;
    /** the org the virtual org is related to */
    private Long orgStructId;
    private String orgVirtualCode;
    private String orgVirtualName;
    private Integer status;
    private Date createTime;
    private Date updateTime;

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

    @Column(name = "org_virtual_code")
    @JsonView(View.List.class)
    public String getOrgVirtualCode() {
        return orgVirtualCode;
    }

    @Column(name = "org_virtual_name")
    @JsonView(View.List.class)
    public String getOrgVirtualName() {
        return orgVirtualName;
    }

    @Column(name = "status")
    @JsonView(View.List.class)
    public Integer getStatus() {
        return status;
    }

    @CreationTimestamp
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "create_time", updatable = false)
    @JsonView(View.List.class)
    public Date getCreateTime() {
        return createTime;
    }

    @UpdateTimestamp
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "update_time")
    @JsonView(View.List.class)
    public Date getUpdateTime() {
        return updateTime;
    }
}
