/*
 * Holds the invitation and query requests for links between companies of different tenants. The
 * inviting side is named by company id. The invited side is named by tenant code, company name and
 * tax number, since its ids are not known to the inviter. Query can also ask for host-tenant
 * extras, either through the boolean flags or through a comma-separated withExtendParams string
 * that getWithExtendParamSet splits.
 */
package com.calnelor.api.model;

import com.calnelor.domain.company.Switch;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Requests about invitations between companies of different tenants.
 */
public class CompanyTenantRelOperationModel {

    public static class Request {

        /**
         * A company of the current tenant invites a company of another tenant.
         */
        @Getter
        @Setter
        @ToString
        public static class Invitation {
            private Long invitingCompanyId;
            private String companyName;
            private String taxNum;
            private String invitatedTenantCode;
            private String invitatedCompanyName;
            private String invitatedTaxNum;
            private Set<Switch> switches;
            private Date invoiceStartDate;
            private Date statementStartDate;
            private String remark;
        }

        @Getter
        @Setter
        @ToString
        public static class Query {
            /**
             * The host-tenant flags and the withExtendParams string both express the wanted
             * extras.
             */
            private Long id;
            private Long tenantId;
            private Long companyId;
            private Integer status;
            /** comma separated extras: hostTenantId, hostTenantCode, hostTenantName */
            private String withExtendParams;
            private boolean tuple;
            private boolean hasHostTenantId;
            private boolean hasHostTenantCode;
            private boolean hasHostTenantName;

            /**
             * The extras of withExtendParams, trimmed.
             */
            @JsonIgnore
            public Set<String> getWithExtendParamSet() {
                // A null, empty or whitespace-only string returns the shared immutable empty set,
                // so callers must not add to the result.
                if (StringUtils.isBlank(withExtendParams)) {
                    return Collections.emptySet();
                }
                // StringUtils.split treats adjacent commas as one and drops empty tokens, and the
                // filter removes tokens that were only spaces. For example, " hostTenantId,
                // ,hostTenantName" yields {hostTenantId, hostTenantName}. The result is a Set, so
                // duplicates collapse and order is not kept.
                return Arrays.stream(StringUtils.split(withExtendParams, ","))
                        .map(String::trim)
                        .filter(StringUtils::isNotEmpty)
                        .collect(Collectors.toSet());
            }
        }
    }
}
