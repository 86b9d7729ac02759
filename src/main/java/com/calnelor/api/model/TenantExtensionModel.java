/*
 * Answers with one tenant extension label. @Data adds accessors, equals and hashCode, and the
 * class-level view puts every field in View.List.
 */
package com.calnelor.api.model;

import com.fasterxml.jackson.annotation.JsonView;
import io.geewit.core.jackson.view.View;
import lombok.Data;

/**
 * Extension labels (key/value) of a tenant.
 */
public class TenantExtensionModel {

    @Data
    @JsonView(View.List.class)
    public static class Response {
        private Long tenantId;
        private String extensionKey;
        private String extensionValue;
    }
}
