/*
 * Maps one key/value row of a tenant and exposes it as a TenantExtensionDto, the element type of a
 * tenant's extensions list. The only link to the tenant is the tenantId column, with no JPA
 * relation, so a tenant's extensions are found by querying on that id. Mapping annotations sit on
 * the getters because @Id does, which selects property access.
 */
package com.calnelor.entity;

import com.calnelor.domain.tenant.TenantExtensionDto;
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
 * An extension (key and value) of a tenant.
 */
@Setter
@Entity
@Table(name = "tenant_extension")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class TenantExtension implements TenantExtensionDto {

    private Long tenantExtensionId;
    private Long tenantId;
    private String extensionKey;
    private String extensionValue;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "tenant_extension_id")
    @JsonView(View.List.class)
    public Long getTenantExtensionId() {
        return tenantExtensionId;
    }

    @Column(name = "tenant_id")
    @JsonView(View.List.class)
    public Long getTenantId() {
        return tenantId;
    }

    @Column(name = "extension_key")
    @JsonView(View.List.class)
    public String getExtensionKey() {
        return extensionKey;
    }

    @Column(name = "extension_value")
    @JsonView(View.List.class)
    public String getExtensionValue() {
        return extensionValue;
    }
}
