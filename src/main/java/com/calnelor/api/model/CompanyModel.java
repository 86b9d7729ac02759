/*
 * Holds the requests for saving a company and for binding, describing and changing the status of a
 * company's service packages. The bind and status types match the CompanyServiceApi endpoints one
 * to one: tax-number binding, binding by id or ids, per-package status and per-company status.
 * CompanyPackageDetail sits inside Request, yet CompanyServiceApi.info returns it, and it carries
 * a JSON list view.
 */
package com.calnelor.api.model;

import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Requests about companies and their service packages.
 */
public class CompanyModel {

    public static class Request {

        /**
         * Company creation or update; a positive companyId names an existing company.
         */
        @Getter
        @Setter
        @ToString
        public static class Save {
            private Long companyId;
            private String companyCode;
            private String companyName;
            /**
             * hostTenantId and orgId tie the company to a tenant and an org; status is a raw
             * Integer with no range checked here.
             */
            private String taxNum;
            private Long hostTenantId;
            private Integer status;
            /** org that the company belongs to */
            private Long orgId;
        }

        /**
         * Binds service packages to the company with the tax number (in the tenant of the path).
         */
        @Getter
        @Setter
        @ToString
        public static class BindTaxNumAndPackage {
            private String taxNum;
            private Set<Long> packageIds;
        }

        /**
         * Binds service packages to one company (companyId) or to several (companyIds) of a tenant.
         */
        @Getter
        @Setter
        @ToString
        public static class BindCompanyPackages {
            /**
             * Either companyId or companyIds may be filled; the type itself does not enforce
             * which, or that they differ.
             */
            private Long tenantId;
            private Long companyId;
            private Set<Long> companyIds;
            private Set<Long> packageIds;
        }

        @Getter
        @Setter
        @ToString
        public static class ChangeCompanyPackageStatus {
            /**
             * A List, so repeated ids are kept as sent, unlike the Set of package ids in the bind
             * requests.
             */
            private List<Long> servicePackageIds;
            private Integer status;
            private String operateReason;
        }

        @Getter
        @Setter
        @ToString
        public static class ChangePackageStatus {
            /**
             * Names a tenant and a company but no packages, matching the batch status endpoint.
             */
            private Long tenantId;
            private Long companyId;
            private Integer status;
            private String operateReason;
        }

        /**
         * A company of a tenant with its service packages.
         */
        @Getter
        @Setter
        @ToString
        @JsonView(View.List.class)
        public static class CompanyPackageDetail<T> {
            private Long tenantId;
            private String tenantName;
            private Long companyId;
            private String companyName;
            /**
             * The type parameter T is left to the caller, so the shape of each package follows
             * whatever type the implementation fills in.
             */
            private List<T> packages;
        }
    }
}
