/*
 * Maps one row of service_package, a coded and named bundle within an app, with a status and a
 * creation time. Its resource sets are not mapped: the transient resourcesets and appName are
 * filled by callers, and the set is written only in the Info view, while the stored bindings live
 * in ServiceResourcesetRel rows. Resourceset keeps Object's identity equality, so two loaded
 * copies of the same set are distinct members of that set.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.Setter;
import org.hibernate.annotations.CreationTimestamp;

/**
 * A service package: resource sets that a company gets together.
 */
@Setter
@Entity
@Table(name = "service_package")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class ServicePackage {

    private Long servicePackageId;
    private Long appId;
    private String servicePackageCode;
    private String servicePackageName;
    private String servicePackageDesc;
    private Integer status;
    private Date createTime;
    private String appName;
    private Set<Resourceset> resourcesets;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "service_package_id")
    @JsonView(View.List.class)
    public Long getServicePackageId() {
        return servicePackageId;
    }

    @Column(name = "app_id")
    @JsonView(View.List.class)
    public Long getAppId() {
        return appId;
    }

    @Column(name = "service_package_code")
    @JsonView(View.List.class)
    public String getServicePackageCode() {
        return servicePackageCode;
    }

    @Column(name = "service_package_name")
    @JsonView(View.List.class)
    public String getServicePackageName() {
        return servicePackageName;
    }

    @Column(name = "service_package_desc")
    @JsonView(View.List.class)
    public String getServicePackageDesc() {
        return servicePackageDesc;
    }

    @Column(name = "status")
    @JsonView(View.List.class)
    public Integer getStatus() {
        return status;
    }

    // Set by Hibernate at insert; updatable = false means updates never rewrite it.
    @CreationTimestamp
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "create_time", updatable = false)
    @JsonView(View.List.class)
    public Date getCreateTime() {
        return createTime;
    }

    @Transient
    @JsonView(View.List.class)
    public String getAppName() {
        return appName;
    }

    // Transient: assigning it saves no bindings, and it stays null unless set.
    @Transient
    @JsonView(View.Info.class)
    public Set<Resourceset> getResourcesets() {
        return resourcesets;
    }
}
