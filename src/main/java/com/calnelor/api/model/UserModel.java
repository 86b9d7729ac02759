/*
 * Defines the user requests and answers, and the working types of user saving. Save holds the user
 * fields, the org, role and app ids or codes to bind, and a separate overwrite flag for each
 * relation. Create, Update and BatchSave extend Save, while StandardCreate and BatchSync are a
 * separate shape for bulk sync. SaveUserInput carries a batch of one Save subtype into saving, a
 * SaveUserContext collects each saved user with its account and the ids to bind, and
 * SaveUserOutput maps user ids to those contexts. Lombok generates accessors, toString and, where
 * declared, constructors.
 */
package com.calnelor.api.model;

import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.account.AccountType;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.entity.Account;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.RoleUserRel;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Requests and answers about users (a user is an account within a tenant).
 */
public class UserModel {

    public static class Request {

        /**
         * Filters of a user lookup.
         */
        @Getter
        @Setter
        @ToString
        public static class Query {
            private Long userId;
            private Long tenantId;
            private Long accountId;
            private Set<Long> accountIds;
            /** username, e-mail or phone of the account */
            private String accountName;
            private String userCode;
            private String userName;
            private Integer status;
            private Long orgId;
            private Long roleId;
            /** parentIds paths the users' orgs must lie under */
            private Set<String> filterOrgParentIds;
            /** whether users without any org are included */
            private boolean includeIndependents = true;
            /** whether each user comes with its orgs and roles */
            private boolean detail;
        }

        /**
         * User creation or update; the orgs, roles and apps given are bound to the user.
         */
        @Getter
        @Setter
        @ToString
        public static class Save {
            private Long userId;
            private Long tenantId;
            private Long accountId;
            private String userCode;
            private String userName;
            private String userPhone;
            private String userEmailAddr;
            private Integer status;
            private Integer userType;
            private Integer sourceType;
            /** comma separated org codes limiting the orgs the user is bound to */
            private String modules;
            /**
             * Ids and codes are separate sets; a request may give either or both, and nothing here
             * merges them.
             */
            private Set<Long> orgIds;
            private Set<String> orgCodes;
            private Set<Long> roleIds;
            private Set<String> roleCodes;
            private Set<Long> appIds;
            private String invoiceType;
            private String printingEquipment;
            private String ticketOpeningTerminal;
            private String businessExtensionAttribute;
            /**
             * Each flag defaults to false. It can be set alone through its Lombok setter, or
             * together with the other three through setIsOverwrite.
             */
            private boolean roleOverwrite;
            private boolean orgOverwrite;
            private boolean tagOverwrite;
            private boolean appOverwrite;
            private boolean mergeAccount;
            private boolean strict;

            /**
             * Creates roleIds lazily on the first call, so a Save built without roles can still
             * collect them. The long is boxed and the HashSet drops repeats: adding 7 twice to a
             * null set leaves {7}.
             */
            public void addRoleId(long roleId) {
                if (roleIds == null) {
                    roleIds = new HashSet<>();
                }
                roleIds.add(roleId);
            }

            /**
             * Sets the overwrite flag of roles, orgs, tags and apps at once.
             */
            public void setIsOverwrite(boolean isOverwrite) {
                this.roleOverwrite = isOverwrite;
                this.orgOverwrite = isOverwrite;
                this.tagOverwrite = isOverwrite;
                this.appOverwrite = isOverwrite;
            }

            /**
             * Gives mergeAccount a second writable name, isMergeAccount, beside Lombok's
             * setMergeAccount; both write the same field, as setIsStrict does for strict.
             */
            public void setIsMergeAccount(boolean isMergeAccount) {
                this.mergeAccount = isMergeAccount;
            }

            public void setIsStrict(boolean isStrict) {
                this.strict = isStrict;
            }
        }

        /**
         * User creation, with the account to create or join.
         */
        @Getter
        @Setter
        @ToString(callSuper = true)
        public static class Create extends Save {
            private AccountModel.Request.Create account;
            private AccountType type;
            private String contactAddr;
        }

        /**
         * User update, with the account it is linked to.
         */
        @Getter
        @Setter
        @ToString(callSuper = true)
        public static class Update extends Save {
            private AccountModel.Request.Update account;
        }

        /**
         * A user of a batch sync; the account is found or made from phone, e-mail or userCode.
         */
        @Getter
        @Setter
        @ToString(exclude = "password")
        public static class StandardCreate {
            private Long userId;
            private Long accountId;
            /**
             * Bean Validation rejects a StandardCreate whose accountType is null, with the given
             * message; no other field in this class is constrained.
             */
            @NotNull(message = "accountType不能为空")
            private AccountType accountType;
            private String userCode;
            private String userName;
            private String phone;
            private String email;
            /**
             * The class annotation leaves the password out of toString, so logging a
             * StandardCreate does not print it.
             */
            private String password;
            private Integer status;
            private Set<Long> orgIds;
            private Set<String> orgCodes;
            private Set<Long> roleIds;
            private Set<String> roleCodes;
            private String invoiceType;
            private String printingEquipment;
            private String ticketOpeningTerminal;
            private String businessExtensionAttribute;
        }

        /**
         * Users synced into a tenant, and how their accounts, orgs, roles and tags are handled.
         */
        @Getter
        @Setter
        @ToString
        public static class BatchSync {
            /**
             * The flags apply to every user in the list. Unlike Save, there is no appOverwrite and
             * no overwrite setting for a single user.
             */
            private List<StandardCreate> users;
            private boolean enableSendMsg;
            private boolean randomPassword;
            private boolean changePasswordFlag;
            private boolean mergeAccount;
            private boolean roleOverwrite;
            private boolean orgOverwrite;
            private boolean tagOverwrite;
            private boolean strict;
        }

        /**
         * A user of a batch creation: the user number is its phone.
         */
        @Getter
        @Setter
        @ToString(callSuper = true, exclude = "password")
        public static class BatchSave extends Save {
            /**
             * exclude keeps the password out of toString, while callSuper still prints the Save
             * fields.
             */
            private String userNumber;
            private String password;
        }

        /**
         * How the user of a batch creation went.
         */
        @Getter
        @Setter
        @ToString
        @NoArgsConstructor
        @AllArgsConstructor
        @JsonView(View.List.class)
        public static class BatchSaveVo {
            /**
             * With both constructors, a result can be built in one call, taking userId, success,
             * message and userNumber in that order, or filled in through setters.
             */
            private Long userId;
            private boolean success;
            private String message;
            private String userNumber;
        }

        /**
         * Binds the user of the account (e-mail, phone or username) in the tenant to the org with
         * the code; result and msg tell how it went.
         */
        @Getter
        @Setter
        @ToString
        @JsonView(View.List.class)
        public static class BindOrg {
            private String account;
            private Long tenantId;
            private String orgCode;
            private boolean result;
            private String msg;
        }

        /**
         * Binds the user of the account (e-mail or phone) in the tenant to the role with the
         * code; result and msg tell how it went.
         */
        @Getter
        @Setter
        @ToString
        @JsonView(View.List.class)
        public static class BindRole {
            private String account;
            private Long tenantId;
            private String roleCode;
            private boolean result;
            private String msg;
        }

        /**
         * Whether the user may call the API (uri and method) of the route.
         */
        @Getter
        @Setter
        @ToString
        public static class CheckUriAuthzQuery {
            private Long userId;
            private Long routeId;
            private String requestUri;
            private RequestMethod requestMethod;
        }

        /**
         * Copies the roles, orgs and business tags of one user to others.
         */
        @Getter
        @Setter
        @ToString
        public static class CopyPrivilege {
            /**
             * Each with flag defaults to false, so a request must switch on what it wants copied.
             */
            private Long fromUserId;
            private Set<Long> toUserIds;
            private boolean withRole;
            private boolean withOrg;
            private boolean withBusiness;
            /** whether the source user is disabled afterwards */
            private boolean disableFromUser;
        }

        /**
         * What saving users works on: the users, the org they go to and how their relations are
         * handled.
         */
        @Getter
        @Setter
        @ToString
        @NoArgsConstructor
        @AllArgsConstructor
        public static class SaveUserInput<S extends Save,
                O extends OrgDto<O>,
                U extends UserDto<O, R, A>,
                R extends RoleDto,
                A extends AccountDto> {
            /**
             * A primitive long, so an unset tenant is 0 rather than null.
             */
            private long tenantId;
            private OrgStruct orgStruct;
            /**
             * Typed by S, so one batch holds a single Save subtype, such as Create or BatchSave.
             */
            private List<S> users;
            private List<OrgUserRel> orgUserRels;
            private List<RoleUserRel> roleUserRels;
            private String modules;
            private boolean roleOverwrite;
            private boolean orgOverwrite;
            private boolean tagOverwrite;
            private boolean appOverwrite;
            private boolean mergeAccount;
            /**
             * These flags mirror those of Save and BatchSync, so one input carries them for the
             * whole batch. The all-args constructor takes them in field order, after modules.
             */
            private boolean strict;
        }

        /**
         * One saved user with its account and the orgs, roles and apps to bind.
         */
        @Getter
        @Setter
        @ToString
        public static class SaveUserContext<U extends UserDto<O, R, A>,
                O extends OrgDto<O>,
                R extends RoleDto,
                A extends AccountDto> {
            private U user;
            private Account account;
            /**
             * The three id sets start as empty HashSets, so the add methods need no null check and
             * a repeated id is stored only once.
             */
            private Set<Long> orgIds = new HashSet<>();
            private Set<Long> roleIds = new HashSet<>();
            private Set<Long> appIds = new HashSet<>();

            public void addOrgId(Long orgId) {
                orgIds.add(orgId);
            }

            /**
             * Copies every id of the collection into the set, ignoring ids already present: {1}
             * plus [1,2] gives {1,2}. Passing null makes addAll throw.
             */
            public void addOrgIds(Collection<Long> orgIds) {
                this.orgIds.addAll(orgIds);
            }

            public void addRoleId(Long roleId) {
                roleIds.add(roleId);
            }

            public void addRoleIds(Collection<Long> roleIds) {
                this.roleIds.addAll(roleIds);
            }

            /**
             * Apps have no single-id add; callers pass a collection.
             */
            public void addAppIds(Collection<Long> appIds) {
                this.appIds.addAll(appIds);
            }
        }

        /**
         * The saved users of a tenant, by user id.
         */
        @Getter
        @Setter
        @ToString
        @NoArgsConstructor
        @AllArgsConstructor
        public static class SaveUserOutput<U extends UserDto<O, R, A>,
                O extends OrgDto<O>,
                R extends RoleDto,
                A extends AccountDto> {
            /**
             * Primitive, so it is 0 when an output is built with the no-args constructor.
             */
            private long tenantId;
            /**
             * Keyed by user id. The map is not created here, so after the no-args constructor it
             * stays null until it is set.
             */
            private Map<Long, SaveUserContext<U, O, R, A>> userResultMap;

            /**
             * Requires userResultMap to have been set first. A second put for the same userId
             * replaces the earlier context.
             */
            public void putSaveUserContext(Long userId, SaveUserContext<U, O, R, A> saveUserContext) {
                userResultMap.put(userId, saveUserContext);
            }
        }
    }

    public static class Response {

        /**
         * How one user of a batch sync went: code "-1" (refused) or "-2" (failed) with the
         * message, or on success the user as JSON.
         */
        @Getter
        @Setter
        @ToString
        @JsonView(View.List.class)
        public static class BatchSyncResult {
            private String code;
            private String message;
            /**
             * Holds the user as JSON text inside the JSON answer, so a client has to parse it a
             * second time.
             */
            private String userInfo;
        }
    }
}
