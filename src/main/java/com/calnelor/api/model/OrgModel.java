/*
 * Holds the request and answer types for orgs: a wide lookup filter, creation or update with an
 * optional nested company, extension labels, import rows, tree queries and user binding. The same
 * org type appears in three forms: a name string in Query, an Integer value in ExcelModel and the
 * OrgType enum in Save. Query chooses tuple selection whenever attributes is non-empty. Several
 * options are boxed Booleans, so null, which means not given, is kept apart from false, while
 * primitive flags default to false.
 */
package com.calnelor.api.model;

import com.calnelor.tenant.security.core.domain.OrgType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Requests and answers about orgs (org structs).
 */
public class OrgModel {

    public static class Request {

        /**
         * Filters of an org lookup; attributes, when given, select those columns only.
         */
        @Getter
        @Setter
        @ToString
        public static class Query {
            private Long orgId;
            /**
             * ids, orgIds and orgCodes are set filters beside the single-value orgId and orgCode.
             */
            private Set<Long> ids;
            private Set<Long> orgIds;
            private Long tenantId;
            private String tenantCode;
            private Long companyId;
            private String taxNum;
            private String companyNameEqual;
            private String orgCode;
            private Set<String> orgCodes;
            private String orgName;
            private String orgNameLike;
            /** an OrgType name */
            private String orgType;
            private Integer status;
            private Long userId;
            private Long parentId;
            /** parentIds path of the org whose subtree is wanted */
            private String parentIds;
            /** parentIds paths the result must lie under */
            private Set<String> filterParentIds;
            /** comma separated org codes whose subtrees are wanted */
            private String modules;
            private Boolean rootOrg;
            /**
             * A primitive, so a query that does not mention tree gets false; the boxed with* flags
             * below are null when not given.
             */
            private boolean tree;
            private Boolean withChildrenCount;
            private Boolean withUserBoundFlag;
            private Boolean withIsHost;
            /** comma separated extras: userCount, parentName, extensions, companyNos, parentOrgs, childrenCount */
            private String withExtendParams;
            private Set<String> attributes;
            /** sheets of an export */
            private List<String> sheets;

            /**
             * Whether only some attributes are selected (as tuples) instead of whole orgs.
             */
            @JsonIgnore
            public boolean isTupleSelection() {
                // Null and empty sets both give false, so whole orgs are read. A set holding just
                // "orgName" gives true, and only that column is selected.
                return attributes != null && !attributes.isEmpty();
            }
        }

        /**
         * Org creation or update.
         */
        @Getter
        @Setter
        @ToString
        public static class Save {
            private Long orgId;
            private Long tenantId;
            private Long parentId;
            private String parentCode;
            private String orgCode;
            private String orgName;
            private OrgType orgType;
            private String orgDesc;
            private Integer status;
            private Long defaultOrgRoleId;
            private Long gradingRoleId;
            /**
             * Reuses the company save request, so an org's company data is filled the same way as
             * a direct company save.
             */
            private CompanyModel.Request.Save company;
            private Set<String> companyNos;
            private List<Extension> extensions;
            /** a company org must not share its tax number with another company of the tenant */
            private Boolean uniqueCompany;
            /** the company is applied for instead of created */
            private boolean withApplication;
            /**
             * The primitive overwrite and withApplication default to false, while isStrict and
             * isAutoBindParentOrgUsers are null when left out.
             */
            private boolean overwrite;
            private Boolean isStrict;
            private Boolean isAutoBindParentOrgUsers;
        }

        /**
         * An extension label (key and value) of an org.
         */
        @Getter
        @Setter
        @ToString
        public static class Extension {
            private String extensionKey;
            private String extensionValue;
        }

        /**
         * One row of an org import sheet.
         */
        @Getter
        @Setter
        @ToString
        public static class ExcelModel {
            private String orgCode;
            private String orgName;
            private String parentOrgCode;
            /** an OrgType value */
            private Integer orgType;
            private Integer status;
            private String companyName;
            private String taxNum;
            /** company numbers separated by "/" */
            private String companyNo;
            private Integer auditStatus;
        }

        @Getter
        @Setter
        @ToString
        public static class TreeQuery {
            /**
             * rootId picks the subtree root, and attributes narrows the columns as in Query.
             */
            private Long tenantId;
            private Long rootId;
            private Long userId;
            private String orgName;
            private Integer status;
            private String modules;
            private Boolean withChildrenCount;
            private Boolean withUserBound;
            private Set<String> attributes;
        }

        @Getter
        @Setter
        @ToString
        public static class BindUsers {
            private Set<Long> userIds;
            /**
             * overwrite is false unless sent, so the default request does not set it.
             */
            private boolean overwrite;
        }

        @Getter
        @Setter
        @ToString
        public static class UnbindUsers {
            private Set<Long> userIds;
        }
    }

    public static class Response {

        /**
         * A company org of a tenant, as the content system reads it.
         */
        @Getter
        @Setter
        @ToString
        @JsonView(View.List.class)
        public static class CmsTenantCompany {
            /**
             * The tax number is named taxNo here, not taxNum as in the request types.
             */
            private String tenantCode;
            private String tenantName;
            private String companyCode;
            private String companyName;
            private String taxNo;
            private String companyNo;
        }
    }
}
