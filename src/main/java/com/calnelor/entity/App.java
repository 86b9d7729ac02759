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
 * An application whose resources, resource sets and service packages the tenants use.
 */
@Setter
@Entity
@Table(name = "app")
@EntityListeners(EntitySaveListener.class)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class App {

    private Long appId;
    private String appName;
    private Integer status;
    private Date createTime;
    private Date updateTime;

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
