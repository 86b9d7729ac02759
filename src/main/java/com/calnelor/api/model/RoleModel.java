/*
 * Defines the request shapes of the role endpoints as a family of nested classes. Save carries the
 * common role fields plus optional resourceset and resource bindings, reusing ResourcesetModel's
 * BindResources for the latter. BaseCreate, Create, Update and their subclasses extend Save: some
 * add fields, and some only tighten validation by overriding getters with @NotBlank. Query and
 * PreRoleQuery filter lookups, SysCreate spreads one role over several tenants, and the Bind,
 * Unbind and Export classes carry sets or lists of ids. Lombok generates the accessors and
 * toString.
 */
package com.calnelor.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Requests about roles (tenant roles, grading and org roles, preset and cross-system roles).
 */
public class RoleModel {

    public static class Request {

        /**
         * Filters of a role lookup; attributes, when given, select those columns only.
         */
        @Getter
        @Setter
        @ToString
        public static class Query {
            private Long id;
            private Set<Long> ids;
            private Long tenantId;
            private String roleCode;
            private String roleName;
            private Integer type;
            private Integer status;
            private Long userId;
            private Long orgId;
            private Set<Long> orgIds;
            /** the grading role that org roles come from */
            private Long fromRoleId;
            /** leaves out expired roles */
            private boolean filterExpired;
            private Set<String> attributes;

            /**
             * Whether only some attributes are selected (as tuples) instead of whole roles.
             */
            @JsonIgnore
            public boolean isTupleSelection() {
                // A null or an empty attributes set gives false, so the lookup returns whole
                // roles; {"roleCode"} gives true. @JsonIgnore stops JSON from showing this as a
                // tupleSelection property.
                return attributes != null && !attributes.isEmpty();
            }
        }

        /**
         * Filters preset roles by app and service package; unlike Query it has no tenantId.
         */
        @Getter
        @Setter
        @ToString
        public static class PreRoleQuery {
            private Long id;
            private String roleCode;
            private String roleName;
            private Long appId;
            private Long servicePackageId;
        }

        /**
         * Role creation or update, with the resourcesets and resources it is bound to.
         */
        @Getter
        @Setter
        @ToString
        public static class Save {
            /**
             * As the base of every create and update type, a field added here reaches all of them.
             * None of these fields carries validation, so a blank code passes unless a subclass
             * constrains it.
             */
            private Long tenantId;
            private String roleCode;
            private String roleName;
            private String roleDesc;
            private Integer type;
            private Integer status;
            /**
             * Either binding may be null. Each has its own overwrite flag, so resourcesets and
             * resources are replaced or extended independently of each other.
             */
            private BindResourceSets bindResourceSets;
            private ResourcesetModel.Request.BindResources bindResources;
        }

        /**
         * Adds no fields and is the common parent of Create and PreCreate; callSuper puts Save's
         * fields into toString.
         */
        @Getter
        @Setter
        @ToString(callSuper = true)
        public static class BaseCreate extends Save {
        }

        @Getter
        @Setter
        @ToString(callSuper = true)
        public static class Create extends BaseCreate {
        }

        @Getter
        @Setter
        @ToString(callSuper = true)
        public static class GradingRoleCreate extends Create {
            /**
             * Overriding the getter lets Bean Validation reject a blank roleCode for grading roles
             * only, with the message given, while Create and Save accept one. The override itself
             * just returns the inherited field.
             */
            @NotBlank(message = "角色代码不能为空")
            @Override
            public String getRoleCode() {
                return super.getRoleCode();
            }

            @NotBlank(message = "角色名称不能为空")
            @Override
            public String getRoleName() {
                return super.getRoleName();
            }
        }

        /**
         * An org role, made from a grading role (fromRoleId) for an org.
         */
        @Getter
        @Setter
        @ToString(callSuper = true)
        public static class OrgRoleCreate extends Create {
            private Long fromRoleId;
            private Long orgId;

            /**
             * Applies the same rule as grading roles: validation of an OrgRoleCreate fails on a
             * null, an empty or a whitespace-only roleCode.
             */
            @NotBlank(message = "角色代码不能为空")
            @Override
            public String getRoleCode() {
                return super.getRoleCode();
            }

            @NotBlank(message = "角色名称不能为空")
            @Override
            public String getRoleName() {
                return super.getRoleName();
            }
        }

        /**
         * A preset role, bound to a service package.
         */
        @Getter
        @Setter
        @ToString(callSuper = true)
        public static class PreCreate extends BaseCreate {
            private Long servicePackageId;
        }

        @Getter
        @Setter
        @ToString(callSuper = true)
        public static class Update extends Save {
        }

        @Getter
        @Setter
        @ToString(callSuper = true)
        public static class OrgRoleUpdate extends Update {
        }

        /**
         * A role made across systems: it is copied into every tenant of tenantIds, bound to the
         * resourcesets.
         */
        @Getter
        @Setter
        @ToString
        public static class SysCreate {
            private String roleName;
            private String roleDesc;
            private Integer status;
            /**
             * Each id in tenantIds gets its own copy of the role. Because both fields are sets, a
             * tenant or resourceset id repeated in the request counts once.
             */
            private Set<Long> tenantIds;
            private Set<Long> resourcesetIds;
        }

        /**
         * Binds the resourceset to the role with the code in the tenant; result and msg tell how
         * it went.
         */
        @Getter
        @Setter
        @ToString
        @JsonView(View.List.class)
        public static class BindResourceSet {
            private Long tenantId;
            private String roleCode;
            private Long resourceSetId;
            private boolean result;
            private String msg;
        }

        /**
         * Resourcesets bound to a role; overwrite unbinds the others.
         */
        @Getter
        @Setter
        @ToString
        public static class BindResourceSets {
            private List<Long> resourcesetIds;
            private boolean overwrite;
        }

        /**
         * Users bound to a role; overwrite unbinds the others.
         */
        @Getter
        @Setter
        @ToString
        public static class BindUsers {
            private List<Long> userIds;
            private boolean overwrite;
        }

        @Getter
        @Setter
        @ToString
        public static class UnbindUsers {
            /**
             * Unlike BindUsers it has no overwrite flag and uses a set, so a repeated id counts
             * once.
             */
            private Set<Long> userIds;
        }

        /**
         * The orgs in the scope of a grading role.
         */
        @Getter
        @Setter
        @ToString
        public static class BindOrgs {
            private Set<Long> orgIds;
        }

        /**
         * Export of roles (all of the tenant when no roleIds) into the named sheets.
         */
        @Getter
        @Setter
        @ToString
        public static class Export {
            private Set<Long> roleIds;
            private List<String> sheets;
        }
    }
}
