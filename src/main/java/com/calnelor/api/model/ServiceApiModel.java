/*
 * Defines the request shapes of the service API endpoints. Query filters lookups, Save carries a
 * new API and may embed a BindResources, and Update reuses Save's fields unchanged. BindResources
 * can also be sent on its own to list the resources to attach. Lombok writes accessors and
 * toString, and nothing is shared between the types.
 */
package com.calnelor.api.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Requests about service APIs (the addresses that resources guard).
 */
public class ServiceApiModel {

    public static class Request {

        @Getter
        @Setter
        @ToString
        public static class Query {
            private Long serviceApiId;
            private Long routeId;
            private String serviceApiName;
            private String serviceApiUrl;
            /**
             * Spring's RequestMethod enum, so the JSON value must name one of its constants, such
             * as GET or POST; any other string fails to bind.
             */
            private RequestMethod requestMethod;
        }

        /**
         * Service API creation, with the resources it is bound to.
         */
        @Getter
        @Setter
        @ToString
        public static class Save {
            private Long routeId;
            private String serviceApiName;
            private String serviceApiPath;
            private String serviceApiUrl;
            private RequestMethod requestMethod;
            private BindResources bindResources;
        }

        /**
         * Service API update; blank name, path and url leave those unchanged.
         */
        @Getter
        @Setter
        @ToString(callSuper = true)
        public static class Update extends Save {
        }

        /**
         * Resources bound to a service API; overwrite unbinds the others.
         */
        @Getter
        @Setter
        @ToString
        public static class BindResources {
            private List<Long> resourceIds;
            private boolean overwrite;
        }
    }
}
