/*
 * Holds the request bodies used for account work: saving, login lookup, queries, registration,
 * password changes and binding or unbinding a phone or e-mail. Save is the base of Create and
 * Update and derives a salt with fillSalt. Constraints such as @NotBlank only take effect where a
 * caller runs bean validation on the object. Classes with Lombok @ToString leave the password out
 * of the generated text, while classes without @ToString have no generated toString, so their
 * fields are not printed.
 */
package com.calnelor.api.model;

import com.calnelor.domain.account.AccountType;

import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Requests about accounts.
 */
public class AccountModel {

    public static class Request {

        /**
         * Fields shared by account creation and update.
         */
        @Getter
        @Setter
        @ToString
        public static class Save {
            private String username;
            private String email;
            private String telPhone;
            private Integer status;
            private AccountType type;
            /** salt of the password; filled from phone, e-mail or username when not given */
            private String salt;
            private boolean changePasswordFlag;
            private boolean enableSendMsg;
            /** properties left alone when an existing account is updated */
            private List<String> updateIgnoreProperties;

            /**
             * Sets the salt, when none is given, to the first of phone, e-mail and username that
             * is not blank.
             */
            public void fillSalt() {
                // A salt that is already set and not blank is kept, so calling fillSalt twice
                // never changes the first result.
                if (StringUtils.isNotBlank(salt)) {
                    return;
                }
                // Phone wins over e-mail, and e-mail wins over username. For example, telPhone "
                // " with email set gives the e-mail as salt, because whitespace counts as blank.
                // If all three are blank, the salt stays as it was, null or blank.
                if (StringUtils.isNotBlank(telPhone)) {
                    salt = telPhone;
                } else if (StringUtils.isNotBlank(email)) {
                    salt = email;
                } else if (StringUtils.isNotBlank(username)) {
                    salt = username;
                }
            }
        }

        /**
         * callSuper adds the Save fields to the output, and password is excluded, so logging a
         * Create never prints it.
         */
        @Getter
        @Setter
        @ToString(callSuper = true, exclude = "password")
        public static class Create extends Save {
            private String password;
            /** a random password is made when no password is given */
            private boolean randomPassword;
        }

        /**
         * The account id travels in the body here, unlike ChangePasswordById, whose body carries
         * only the new password.
         */
        @Getter
        @Setter
        @ToString(callSuper = true)
        public static class Update extends Save {
            private Long accountId;
        }

        /**
         * Finds an account by e-mail, phone or username.
         */
        @Getter
        @Setter
        @ToString(exclude = "password")
        public static class Login {
            private String username;
            private String email;
            private String telPhone;
            private String password;
            /** attributes to read instead of whole accounts */
            private Set<String> attributes;
        }

        @Getter
        @Setter
        @ToString
        public static class Query {
            private String username;
            private String email;
            private String telPhone;
            private Integer status;
        }

        @Getter
        @Setter
        @ToString(exclude = "password")
        public static class Regist {
            private String username;
            private String email;
            private String telPhone;
            /**
             * Only the password is required; username, e-mail, phone and openId may all be absent
             * as far as validation goes.
             */
            @NotBlank(message = "密码不能为空")
            private String password;
            private String openId;
        }

        @Getter
        @Setter
        public static class ChangePassword {
            @NotBlank(message = "用户名不能为空")
            private String username;
            /**
             * originalPassword has no constraint, so validation accepts a request without it;
             * username and the new password must not be blank.
             */
            private String originalPassword;
            @NotBlank(message = "新密码不能为空")
            private String password;
        }

        @Getter
        @Setter
        public static class ChangePasswordById {
            @NotBlank(message = "密码不能为空")
            private String password;
        }

        /**
         * The valid code and msgId pair with the code sent to account; nothing here is annotated
         * for validation.
         */
        @Getter
        @Setter
        public static class ChangeCurrentPassword {
            /** phone or e-mail that the valid code was sent to */
            private String account;
            private String validCode;
            private String msgId;
            private String password;
        }

        @Getter
        @Setter
        public static class UpdatePasswordCiphertext {
            private Long accountId;
            /** the encrypted password as stored */
            private String password;
        }

        @Getter
        @Setter
        public static class CheckPassword {
            @NotBlank(message = "密码不能为空")
            private String password;
        }

        /**
         * None of these fields carries a constraint, unlike BindPhone below, where all but msgId
         * must not be blank.
         */
        @Getter
        @Setter
        public static class ChangePhone {
            private String phone;
            private String captcha;
            private String msgId;
            private String password;
        }

        @Getter
        @Setter
        public static class ChangeEmail {
            private String email;
            private String captcha;
            private String msgId;
            private String password;
        }

        @Getter
        @Setter
        public static class BindPhone {
            /**
             * All four annotated fields must be non-blank for validation to pass; a
             * whitespace-only value fails just like null.
             */
            @NotBlank(message = "用户名不能为空")
            private String username;
            @NotBlank(message = "密码不能为空")
            private String password;
            @NotBlank(message = "手机号不能为空")
            private String phone;
            @NotBlank(message = "验证码不能为空")
            private String captcha;
            private String msgId;
        }

        @Getter
        @Setter
        public static class BindEmail {
            @NotBlank(message = "用户名不能为空")
            private String username;
            @NotBlank(message = "密码不能为空")
            private String password;
            @NotBlank(message = "邮箱不能为空")
            private String email;
            @NotBlank(message = "验证码不能为空")
            private String captcha;
            private String msgId;
        }

        @Getter
        @Setter
        public static class UnBindPhone {
            /**
             * Password is required here; UnBindEmail below carries no constraint on its password.
             */
            @NotBlank(message = "密码不能为空")
            private String password;
        }

        @Getter
        @Setter
        public static class UnBindEmail {
            private String password;
        }
    }

    /**
     * Changes a password with a valid code sent to the account's phone or e-mail.
     */
    @Getter
    @Setter
    public static class ChangePwd {
        @NotBlank(message = "用户名不能为空")
        private String username;
        @NotBlank(message = "验证码不能为空")
        private String validCode;
        private String msgId;
        @NotBlank(message = "密码不能为空")
        private String password;
    }

    /**
     * An account's consent to the privacy terms of a web site (in a version).
     */
    @Getter
    @Setter
    @ToString
    public static class AccountPrivacyInfo {
        @NotNull(message = "账号id不能为空")
        private Long accountId;
        @NotBlank(message = "网站不能为空")
        private String webSite;
        private String version;
    }
}
