/*
 * Maps one row of org_extension, a key and value attached to an org. It also works as the
 * OrgExtensionDto element type of OrgStruct.extensions. JPA reaches the columns through the
 * getters and Lombok setters.
 */
package com.calnelor.entity;

import com.calnelor.domain.org.OrgExtensionDto;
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
 * An extension (key and value) of an org.
 */
@Setter
@Entity
@Table(name = "org_extension")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class OrgExtension implements OrgExtensionDto {

    private Long orgExtensionId;
    // The org is linked by plain id only; OrgStruct maps no relation to these rows, so its
    // extensions set has to be filled by callers.
    private Long orgStructId;
    // No uniqueness is declared here, so one org can hold the same key more than once unless the
    // schema forbids it.
    private String extensionKey;
    private String extensionValue;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "org_extension_id")
    @JsonView(View.List.class)
    public Long getOrgExtensionId() {
        return orgExtensionId;
    }

    @Column(name = "org_struct_id")
    @JsonView(View.List.class)
    public Long getOrgStructId() {
        return orgStructId;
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
