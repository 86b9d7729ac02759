/*
 * Holds the query, update and answer types for relations between a company and a company of
 * another tenant. Update sets a relation's switches with the invoice and statement start dates and
 * a remark. Info reports both sides of a relation, each with its company, tax number, tenant and
 * host tenant, plus a list of History entries.
 */
package com.calnelor.api.model;

import com.calnelor.domain.company.Switch;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Requests and answers about the relations between companies and other tenants.
 */
public class CompanyTenantRelModel {

    public static class Request {

        @Getter
        @Setter
        @ToString
        public static class Query {
            /**
             * Each side of the relation is filtered by its own tenant and company id; any of the
             * four may be null.
             */
            private Long tenantId;
            private Long companyId;
            private Long relatedTenantId;
            private Long relatedCompanyId;
        }

        /**
         * New switches of a relation, the dates they start from and a remark.
         */
        @Getter
        @Setter
        @ToString
        public static class Update {
            /**
             * A Set, so a switch named twice counts once; the two dates are stored as given, with
             * no order checked between them.
             */
            private Set<Switch> switches;
            private Date invoiceStartDate;
            private Date statementStartDate;
            private String remark;
        }
    }

    public static class Response {

        @Getter
        @Setter
        @ToString
        @JsonView(View.List.class)
        public static class Info {
            private Long companyId;
            private String companyName;
            private String taxNum;
            private Long tenantId;
            private String tenantName;
            private Long hostTenantId;
            private String hostTenantName;
            private Long relatedCompanyId;
            private String relatedCompanyName;
            private String relatedTaxNum;
            private Long relatedTenantId;
            private String relatedTenantName;
            /**
             * Filled with one History per recorded grant of a switch on this relation.
             */
            private List<History> histories;
        }

        /**
         * When a switch was turned on, from which date, and why.
         */
        @Getter
        @Setter
        @ToString
        @JsonView(View.List.class)
        public static class History {
            /**
             * Holds both a raw Integer switches value and a single Switch, onSwitch.
             */
            private Integer switches;
            private Switch onSwitch;
            private Date startDate;
            /**
             * Kept apart from startDate, which is the date given in the request, so the two can
             * differ.
             */
            private Date grantTime;
            private String remark;
        }
    }
}
