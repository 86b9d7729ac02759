/*
 * Defines the request shapes of the resource endpoints as nested classes. Query filters lookups,
 * Save carries the fields of a created or updated resource, and BindApis lists the service APIs to
 * attach to a resource. Lombok generates their getters, setters and toString, and the classes
 * share no state and need no order of calls. Only Query has logic: it decides whether a lookup
 * returns chosen columns or whole resources.
 */
package com.calnelor.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Requests about resources (resource codes).
 */
public class ResourceModel {

    public static class Request {

        /**
         * Filters of a resource lookup; attributes, when given, select those columns only.
         */
        @Getter
        @Setter
        @ToString
        public static class Query {
            private Long resourceId;
            private Long parentId;
            private Long appId;
            private String resourceCode;
            private String resourceName;
            private Integer status;
            private Long resourcesetId;
            private Collection<Long> resourcesetIds;
            private Long roleId;
            private Long serviceApiId;
            /** without children when true */
            private boolean flat;
            /** comma separated extras: parentName, appName */
            private String withExtendParams;
            private Set<String> attributes;

            /**
             * Whether only some attributes are selected (as tuples) instead of whole resources.
             */
            @JsonIgnore
            public boolean isTupleSelection() {
                // A null or an empty attributes set means whole resources, so null or {} gives
                // false and {"resourceName"} gives true. @JsonIgnore keeps this getter-like name
                // from adding a tupleSelection property to JSON.
                return attributes != null && !attributes.isEmpty();
            }
        }

        /**
         * Resource creation or update.
         */
        @Getter
        @Setter
        @ToString
        public static class Save {
            private Long appId;
            private String resourceCode;
            private String resourceName;
            private Integer status;
            private Boolean isServicePackage;
        }

        /**
         * Service APIs bound to a resource; overwrite unbinds the others.
         */
        @Getter
        @Setter
        @ToString
        public static class BindApis {
            private List<Long> apiIds;
            private boolean overwrite;
        }
    }
}
