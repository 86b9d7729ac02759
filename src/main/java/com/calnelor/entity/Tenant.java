/*
 * Maps one tenant row to a JPA entity that also serves as the TenantDto written out as JSON.
 * Because @Id sits on a getter, JPA uses property access, so every column mapping lives on a
 * getter and the Lombok setters feed the fields behind them. The company count, extensions and
 * manager are @Transient, so they are never stored or audited and stay null until a caller sets
 * them. Which properties reach the JSON depends on the active Jackson view.
 */
package com.calnelor.entity;

import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.domain.tenant.TenantExtensionDto;
import com.calnelor.domain.tenant.TenantManagerDto;
import com.calnelor.event.EntitySaveListener;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.Setter;
import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.envers.Audited;

/**
 * A tenant. Its history is kept with Envers.
 */
@Setter
@Entity
@Table(name = "tenant")
@Audited
@EntityListeners(EntitySaveListener.class)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Tenant implements TenantDto {

    private Long tenantId;
    private String tenantCode;
    private String tenantName;
    private String tenantDesc;
    private Integer status;
    private Date createTime;
    /** number of companies, filled on request */
    private Integer companyCount;
    private List<TenantExtensionDto> extensions;
    private TenantManagerDto tenantManager;

    // The database assigns the id on insert (IDENTITY), so it is null until the row has been
    // written.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "tenant_id")
    @JsonView(View.List.class)
    public Long getTenantId() {
        return tenantId;
    }

    @Column(name = "tenant_code")
    @JsonView(View.List.class)
    public String getTenantCode() {
        return tenantCode;
    }

    @Column(name = "tenant_name")
    @JsonView(View.List.class)
    public String getTenantName() {
        return tenantName;
    }

    @Column(name = "tenant_desc")
    @JsonView(View.List.class)
    public String getTenantDesc() {
        return tenantDesc;
    }

    @Column(name = "status")
    @JsonView(View.List.class)
    public Integer getStatus() {
        return status;
    }

    // Hibernate fills this on insert, and updatable = false keeps later updates from rewriting it,
    // even if the setter was called.
    @CreationTimestamp
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "create_time", updatable = false)
    @JsonView(View.List.class)
    public Date getCreateTime() {
        return createTime;
    }

    @Transient
    @JsonView(View.List.class)
    public Integer getCompanyCount() {
        return companyCount;
    }

    // Extensions and manager are serialized only when the active view is View.Info or a subtype of
    // it.
    @Transient
    @JsonView(View.Info.class)
    public List<TenantExtensionDto> getExtensions() {
        return extensions;
    }

    @Transient
    @JsonView(View.Info.class)
    public TenantManagerDto getTenantManager() {
        return tenantManager;
    }
}
