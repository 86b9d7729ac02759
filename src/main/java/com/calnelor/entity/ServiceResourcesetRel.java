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
 * Binds a resource set to a service package.
 */
@Setter
@Entity
@Table(name = "service_resourceset_rel")
@EntityListeners(EntitySaveListener.class)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class ServiceResourcesetRel {

    private Long id;
    private Long servicePackageId;
    private Long resourcesetId;
    private String createUserName;
    private Date createTime;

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

    @CreationTimestamp
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "create_time", updatable = false)
    @JsonView(View.List.class)
    public Date getCreateTime() {
        return createTime;
    }
}
