/*
 * Holds the query and batch-processing requests for company applications and the answer of a batch
 * run. A batch carries a set of application ids and one reason. The answer splits the ids into
 * those that succeeded and a map from each failed id to its reason.
 */
package com.calnelor.api.model;

import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Requests and answers about company applications (a company an org applied for).
 */
public class CompanyApplyModel {

    public static class Request {

        @Getter
        @Setter
        @ToString
        public static class Query {
            private Long tenantId;
            private String taxNum;
            private String companyName;
            private Integer status;
        }

        /**
         * Applications approved or declined together, with one reason.
         */
        @Getter
        @Setter
        @ToString
        public static class ApplicationProcess {
            /**
             * A Set, so an id sent twice is processed once.
             */
            private Set<Long> applicationIds;
            private String reason;
        }
    }

    public static class Response {

        /**
         * Ids of the applications processed, and the reason for each one that failed.
         */
        @Getter
        @Setter
        @ToString
        @JsonView(View.List.class)
        public static class ApplicationProcessResult {
            /**
             * Both collections are created with the object, so a fresh result is never null, only
             * empty. The Linked types keep ids in the order they are added, so the JSON lists them
             * in processing order.
             */
            private Set<Long> successIds = new LinkedHashSet<>();
            private Map<Long, String> failures = new LinkedHashMap<>();
        }
    }
}
