/*
 * Defines the request shapes of the service package endpoints. Query filters lookups, Save carries
 * a package together with an optional BindResourceSets, and BindResourceSets lists the
 * resourcesets to attach. Lombok generates accessors and toString.
 */
package com.calnelor.api.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Requests about service packages (sets of resourcesets sold to companies).
 */
public class ServicePackageModel {

    public static class Request {

        @Getter
        @Setter
        @ToString
        public static class Query {
            private Long servicePackageId;
            private Long appId;
            private String servicePackageCode;
            private String servicePackageName;
            private Long tenantId;
            private Long companyId;
            private Integer status;
            /** comma separated extras, e.g. resourcesets */
            private String withExtendParams;
        }

        /**
         * Service package creation or update, with the resourcesets it is bound to.
         */
        @Getter
        @Setter
        @ToString
        public static class Save {
            private Long appId;
            private String servicePackageCode;
            private String servicePackageName;
            private Integer status;
            private BindResourceSets bindResourceSets;
        }

        /**
         * Resourcesets bound to a service package; overwrite unbinds the others.
         */
        @Getter
        @Setter
        @ToString
        public static class BindResourceSets {
            private List<Long> resourcesetIds;
            /**
             * With false, the resourcesets already bound stay and these are added; with true, only
             * these remain. For bound {1,2} and resourcesetIds [2,3], false gives {1,2,3} and true
             * gives {2,3}.
             */
            private boolean overwrite;
        }
    }
}
