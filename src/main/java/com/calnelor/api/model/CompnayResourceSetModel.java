/*
 * Holds the one request that binds a company of a tenant to a service package named by code and
 * built from resourcesets.
 */
package com.calnelor.api.model;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Requests binding companies to service packages made of resourcesets.
 */
public class CompnayResourceSetModel {

    public static class Request {

        /**
         * Binds the package with the code to the company of the tenant; a missing package is
         * created (with the name) from the resourcesets.
         */
        @Getter
        @Setter
        @ToString
        public static class CompanyPackageBind {
            private Long tenantId;
            private Long companyId;
            private String servicePackageCode;
            private String servicePackageName;
            /**
             * The ids of the resourcesets a new package is built from; a Set, so duplicates
             * collapse.
             */
            private Set<Long> resourcesetIds;
        }
    }
}
