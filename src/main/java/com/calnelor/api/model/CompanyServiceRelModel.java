/*
 * Holds the single request that selects which companies, tenants and sheets a service-package
 * export covers.
 */
package com.calnelor.api.model;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Requests about the service packages bound to companies.
 */
public class CompanyServiceRelModel {

    public static class Request {

        /**
         * Export of the packages of the companies in the tenants, into the named sheets.
         */
        @Getter
        @Setter
        @ToString
        public static class CompanyPackageExport {
            private Set<Long> companyIds;
            private Set<Long> tenantIds;
            /**
             * An array rather than a Set, so sheet order and repeated names reach the exporter as
             * sent.
             */
            private String[] sheets;
        }
    }
}
