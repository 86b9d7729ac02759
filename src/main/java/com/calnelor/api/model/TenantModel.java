/*
 * Defines tenant requests and the answer to a tenant creation. Save carries the tenant and its
 * extension labels. Create extends it with the first user (UserModel's Create), an optional
 * company (CompanyModel's Save), packages and two flags. CreateResult gathers what creation
 * produced, typed so that the company and user share the org, role and account types of its
 * parameters, and it is serialized under View.List. Lombok generates accessors and toString.
 */
package com.calnelor.api.model;

import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.company.CompanyDto;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.entity.Account;
import com.calnelor.entity.Tenant;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Requests and answers about tenants.
 */
public class TenantModel {

    public static class Request {

        @Getter
        @Setter
        @ToString
        public static class Query {
            private Long tenantId;
            private String tenantCode;
            private String tenantName;
            private Integer status;
            /** comma separated extras: companyCount, extensions */
            private String withExtendParams;
        }

        /**
         * Tenant update (or creation, see Create); extensions are stored apart from the tenant.
         */
        @Getter
        @Setter
        @ToString
        public static class Save {
            private Long tenantId;
            private String tenantCode;
            private String tenantName;
            private Integer status;
            /**
             * Extensions are a list of key/value pairs rather than a map, so the same key can
             * appear twice; nothing here collapses repeated keys.
             */
            private List<Extension> extensions;
        }

        /**
         * Tenant creation, with its first user, an optional company (org) and the service
         * packages bound to that company.
         */
        @Getter
        @Setter
        @ToString(callSuper = true)
        public static class Create extends Save {
            /**
             * Reuses UserModel's Create, so the user's own account and bindings come along with
             * it; callSuper in toString also prints the tenant fields.
             */
            private UserModel.Request.Create user;
            private CompanyModel.Request.Save company;
            private Set<Long> packageIds;
            /** whether the default roles of the packages are made and given to the user */
            private boolean defaultRole;
            /** whether stored extensions missing from the request are removed */
            private boolean overwrite;
        }

        /**
         * An extension label (key and value) of a tenant.
         */
        @Getter
        @Setter
        @ToString
        public static class Extension {
            private String extensionKey;
            private String extensionValue;
        }
    }

    public static class Response {

        /**
         * What a tenant creation made: the tenant, its orgs and company, the first user and its
         * account, and the extensions.
         */
        @Getter
        @Setter
        @ToString
        @JsonView(View.List.class)
        public static class CreateResult<T extends TenantDto,
                O extends OrgDto<O>,
                C extends CompanyDto<O>,
                U extends UserDto<O, R, A>,
                R extends RoleDto,
                A extends AccountDto> {
            /**
             * Holds the Tenant entity itself rather than a TenantDto; account is likewise the
             * Account entity.
             */
            private Tenant tenant;
            /** the root org, and the company org when one was made */
            private Set<? extends OrgDto<?>> orgs;
            private C company;
            private U user;
            private Account account;
            private List<TenantExtensionModel.Response> extensions;
        }
    }
}
