/*
 * Defines the request shapes of the resourceset endpoints. Query filters lookups, and Create
 * carries a new resourceset and may embed a BindResources to attach resources in the same request.
 * BindResources can also be sent on its own to list the resources to attach. Lombok generates
 * accessors and toString, and the types hold no logic or shared state.
 */
package com.calnelor.api.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Requests about resourcesets (sets of resources).
 */
public class ResourcesetModel {

    public static class Request {

        @Getter
        @Setter
        @ToString
        public static class Query {
            private Long resourcesetId;
            private Long resourceId;
            private Long roleId;
            private Long appId;
            private String resourcesetCode;
            private String resourcesetName;
            private Integer status;
        }

        /**
         * Resourceset creation; roleId makes it the custom resourceset of that role.
         */
        @Getter
        @Setter
        @ToString
        public static class Create {
            private Long appId;
            private String resourcesetCode;
            private String resourcesetName;
            private String resourcesetDesc;
            private Integer status;
            private Long roleId;
            /** whether appId must name an existing app */
            private boolean validatedAppId = true;
            private BindResources bindResources;
        }

        /**
         * Resources bound to a resourceset; overwrite unbinds the others.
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
