/*
 * Audit record with Lombok-generated accessors, equals and hashCode. Its Builder fills only the
 * id, type, tenant and user fields; the request fields (body, host, HTTP method, uri, path) must
 * be set through the setters.
 */
package com.calnelor.client.vo;

import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import lombok.Data;

/**
 * One audit record: who changed what (the saved entity as JSON) through which request.
 */
@Data
public class MetricEvent {

    private String eventId;

    private String eventType;

    private Long tenantId;

    private String tenantCode;

    private Long userId;

    private Long accountId;

    private String username;

    private String requestBody;

    private String host;

    private String httpMethod;

    private String uri;

    private String path;

    /**
     * Every call writes into the one MetricEvent the builder holds, so building twice returns the
     * same object and later builder calls change it.
     */
    public static class Builder {
        private final MetricEvent event = new MetricEvent();

        public Builder eventId(String eventId) {
            event.setEventId(eventId);
            return this;
        }

        public Builder tenantId(Long tenantId) {
            event.setTenantId(tenantId);
            return this;
        }

        /**
         * Takes the user's ids, name and tenant code; null (no current user) leaves them empty.
         */
        public Builder userInfo(IAuthorizedUser user) {
            // The tenant code comes from the user rather than from tenantId, so a record without a
            // user has a tenant id but no tenant code.
            if (user != null) {
                event.setUserId(user.getId());
                event.setAccountId(user.getAccountId());
                event.setUsername(user.getUsername());
                event.setTenantCode(user.getTenantCode());
            }
            return this;
        }

        public Builder eventType(String eventType) {
            event.setEventType(eventType);
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy; setters applied afterwards change that
         * same object.
         */
        public MetricEvent build() {
            return event;
        }
    }
}
