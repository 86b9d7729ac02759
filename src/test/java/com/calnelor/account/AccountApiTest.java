/*
 * Integration tests of the account HTTP API, run through helpers of AccountTestSupport. Each test
 * builds fresh tenants with users and sends requests under GLOBAL or CURRENT paths, with a token
 * or none. It then reads either the JSON answer (call) or the refusal message (refusal). Most
 * answers wrap the payload in "result". Refusals are compared to exact message texts, so a change
 * of wording in the service breaks them. Stored state is checked back through accountDao and
 * stored(fixture).
 */
package com.calnelor.account;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.calnelor.entity.Account;
import com.calnelor.security.strategy.model.AccountLoginFailStrategy;
import com.calnelor.tenant.security.core.utils.CryptUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AccountApiTest extends AccountTestSupport {

    /**
     * The account's users endpoint lists exactly the one user made with it, with its id, its user
     * code and the code of its tenant.
     */
    @Test
    void accountUsersAnswersTheUserWithItsTenant() throws Exception {
        Fixture fixture = tenantWithUser();
        JsonNode users = call(get(GLOBAL + "/accounts/" + fixture.account.getAccountId() + "/users"), fixture.token, null).path("result");
        assertThat(users).hasSize(1);
        assertThat(users.get(0).path("userId").asLong()).isEqualTo(fixture.user.getId());
        assertThat(users.get(0).path("tenantCode").asText()).isEqualTo(fixture.tenant.getTenantCode());
        assertThat(users.get(0).path("userCode").asText()).isEqualTo(fixture.user.getUserCode());
    }

    /**
     * Paging by query parameters answers a page inside "result", while the search_EQ_ filter form
     * answers the page at the top level. Both must find only the fixture account, since its
     * username is unique.
     */
    @Test
    void pagesFilterByQueryModelAndSearchFilters() throws Exception {
        Fixture fixture = tenantWithUser();
        JsonNode page = call(get(GLOBAL + "/accounts").param("username", fixture.username).param("status", "1"), fixture.token, null).path("result");
        assertThat(page.path("totalElements").asLong()).isEqualTo(1);
        assertThat(page.path("totalPages").asInt()).isEqualTo(1);
        assertThat(page.path("content").get(0).path("accountId").asLong()).isEqualTo(fixture.account.getAccountId());
        assertThat(page.path("content").get(0).path("username").asText()).isEqualTo(fixture.username);

        JsonNode searched = call(get(GLOBAL + "/accounts/query").param("search_EQ_username", fixture.username), fixture.token, null);
        assertThat(searched.path("totalElements").asLong()).isEqualTo(1);
        assertThat(searched.path("content").get(0).path("username").asText()).isEqualTo(fixture.username);
    }

    /**
     * Lookups under GLOBAL need no token and find an account of any tenant; the refusal names the
     * missing username. Lookups under CURRENT find only accounts of the token's tenant; the
     * refusal names the tenant code and the username.
     */
    @Test
    void usernameLookupsAreGlobalOrOfTheCurrentTenant() throws Exception {
        Fixture fixture = tenantWithUser();
        Fixture other = tenantWithUser();
        assertThat(call(get(GLOBAL + "/accounts/usernames/" + other.username), null, null).path("result").path("accountId").asLong())
                .isEqualTo(other.account.getAccountId());
        // "none" put before an existing username gives a name that no account has.
        assertThat(refusal(get(GLOBAL + "/accounts/usernames/none" + fixture.username), null, null))
                .isEqualTo("未找到账户实体(none" + fixture.username + ")");

        assertThat(call(get(CURRENT + "/accounts/usernames/" + fixture.username), fixture.token, null).path("result").path("accountId").asLong())
                .isEqualTo(fixture.account.getAccountId());
        assertThat(refusal(get(CURRENT + "/accounts/usernames/" + other.username), fixture.token, null))
                .isEqualTo("未找到账户实体(" + fixture.tenant.getTenantCode() + "," + other.username + ")");

        // The fixture username begins with the tenant code, so cutting off that many characters
        // gives the short name the check endpoint takes. An empty name is refused as badly
        // formatted.
        String shortName = fixture.username.substring(fixture.tenant.getTenantCode().length());
        assertThat(call(get(CURRENT + "/accounts/check").param("username", shortName), fixture.token, null).path("result").path("accountId").asLong())
                .isEqualTo(fixture.account.getAccountId());
        assertThat(refusal(get(CURRENT + "/accounts/check").param("username", ""), fixture.token, null)).isEqualTo("用户名格式错误");
    }

    /**
     * Creating with a token puts the account into the token's tenant. The password is stored
     * hashed, with the username as salt and an empty third argument.
     */
    @Test
    void createStoresTheAccountInTheCurrentTenant() throws Exception {
        Fixture fixture = tenantWithUser();
        String username = "n" + unique();
        JsonNode created = call(post(GLOBAL + "/accounts"), fixture.token,
                Map.of("username", username, "password", PASSWORD, "type", "OTHER", "status", 1)).path("result");
        assertThat(created.path("username").asText()).isEqualTo(username);
        Account account = accountDao.findById(created.path("accountId").asLong()).orElseThrow();
        assertThat(account.getTenantId()).isEqualTo(fixture.tenant.getTenantId());
        assertThat(account.getPassword()).isEqualTo(CryptUtils.encryptPassword(username, PASSWORD, ""));

        // A second create with the same username is refused with a message listing e-mail, phone
        // and username, the unset ones as null. A create without a password is refused.
        assertThat(refusal(post(GLOBAL + "/accounts"), fixture.token, Map.of("username", username, "password", PASSWORD, "type", "OTHER")))
                .isEqualTo("已存在该账号(email:null,telPhone:null,username:" + username + ")");
        assertThat(refusal(post(GLOBAL + "/accounts"), fixture.token, Map.of("username", "p" + username, "type", "OTHER")))
                .isEqualTo("没有定义密码");
    }

    /**
     * Batch creation answers one result per input, in input order. A 300-character username fails
     * at the database and its place holds the error message. The entries around it are still
     * created, and the given password is stored unhashed.
     */
    @Test
    void batchKeepsTheGivenPasswordAndAnswersAFailureInItsPlace() throws Exception {
        Fixture fixture = tenantWithUser();
        String first = "b" + unique();
        String last = "b" + unique();
        JsonNode results = call(post(GLOBAL + "/accounts/batch"), fixture.token, List.of(
                Map.of("username", first, "password", "hash-1", "status", 1),
                Map.of("username", "x".repeat(300), "password", "hash-2"),
                Map.of("username", last, "password", "hash-3", "status", 1))).path("result");
        assertThat(results).hasSize(3);
        assertThat(results.get(0).path("username").asText()).isEqualTo(first);
        // The failed entry's result carries only the message taken from the persistence error, so
        // its exact text depends on the database layer.
        assertThat(results.get(1).path("message").asText()).startsWith("could not execute statement");
        assertThat(results.get(2).path("username").asText()).isEqualTo(last);
        assertThat(accountDao.findById(results.get(2).path("accountId").asLong()).orElseThrow().getPassword()).isEqualTo("hash-3");
    }

    /**
     * A PUT with only an e-mail changes the e-mail and leaves the username. A username held by
     * another account is refused, with a refusal text that starts with a space, and nothing is
     * changed.
     */
    @Test
    void updateChangesTheAccountUnlessAnotherHasTheName() throws Exception {
        Fixture fixture = tenantWithUser();
        Fixture other = tenantWithUser();
        String email = email();
        long accountId = fixture.account.getAccountId();
        JsonNode updated = call(put(GLOBAL + "/accounts/" + accountId), fixture.token, Map.of("email", email)).path("result");
        assertThat(updated.path("email").asText()).isEqualTo(email);
        assertThat(stored(fixture).getEmail()).isEqualTo(email);
        assertThat(stored(fixture).getUsername()).isEqualTo(fixture.username);

        assertThat(refusal(put(GLOBAL + "/accounts/" + accountId), fixture.token, Map.of("username", other.username)))
                .isEqualTo(" 账号已经存在: (null,null," + other.username + ")");
        assertThat(stored(fixture).getUsername()).isEqualTo(fixture.username);
    }

    /**
     * An e-mail already on one account is refused both for a new account and for an update of
     * another account. A create without a username gets its own refusal.
     */
    @Test
    void anotherAccountsEmailIsRefusedOnCreateAndUpdate() throws Exception {
        Fixture fixture = tenantWithUser();
        Fixture other = tenantWithUser();
        String email = email();
        call(put(GLOBAL + "/accounts/" + fixture.account.getAccountId()), fixture.token, Map.of("email", email));
        String username = "n" + unique();
        assertThat(refusal(post(GLOBAL + "/accounts"), fixture.token, Map.of("username", username, "email", email, "password", PASSWORD, "type", "OTHER")))
                .isEqualTo("已存在该账号(email:" + email + ",telPhone:null,username:" + username + ")");
        assertThat(refusal(put(GLOBAL + "/accounts/" + other.account.getAccountId()), fixture.token, Map.of("username", other.username, "email", email)))
                .isEqualTo(" 账号已经存在: (" + email + ",null," + other.username + ")");
        assertThat(refusal(post(GLOBAL + "/accounts"), fixture.token, Map.of("password", PASSWORD))).isEqualTo("没有定义合法用户名");
    }

    /**
     * A second fixture's token may set the status, unlock and lock the account, and the stored
     * status goes 0, 1, 0. The account's own token may not lock it.
     */
    @Test
    void statusLockAndUnlockAndNotOfOneself() throws Exception {
        Fixture admin = tenantWithUser();
        Fixture fixture = tenantWithUser();
        long accountId = fixture.account.getAccountId();
        String path = GLOBAL + "/accounts/" + accountId;

        assertThat(call(patch(path + "/status").param("status", "0"), admin.token, null).path("result").asText()).isEqualTo("修改成功");
        assertThat(stored(fixture).getStatus()).isEqualTo(0);
        assertThat(call(patch(path + "/unlock"), admin.token, null).path("result").asText()).isEqualTo("解锁成功");
        assertThat(stored(fixture).getStatus()).isEqualTo(1);
        assertThat(call(patch(path + "/lock"), admin.token, null).path("result").asText()).isEqualTo("锁定成功");
        assertThat(stored(fixture).getStatus()).isEqualTo(0);

        assertThat(refusal(patch(path + "/lock"), fixture.token, null)).isEqualTo("操作失败！不能锁定/禁用自己的账号!");
    }

    /**
     * With a failure threshold of 1, one wrong login locks the account, so even the right password
     * is then refused with the locked message. After an unlock by another account, the right
     * password logs in again.
     */
    @Test
    void unlockClearsTheLoginFailures() throws Exception {
        Fixture admin = tenantWithUser();
        Fixture fixture = tenantWithUser();
        AccountLoginFailStrategy strategy = new AccountLoginFailStrategy();
        strategy.setThreshold(1);
        policy(fixture.tenant.getTenantId(), strategy);
        // The refusal of the wrong attempt is not checked; only the lock it causes matters.
        refusal(post(GLOBAL + "/login/password"), null, Map.of("username", fixture.username, "password", "wrong"));
        assertThat(refusal(post(GLOBAL + "/login/password"), null, Map.of("username", fixture.username, "password", PASSWORD)))
                .startsWith("用户名/密码错误，账户已锁定");

        call(patch(GLOBAL + "/accounts/" + fixture.account.getAccountId() + "/unlock"), admin.token, null);
        assertThat(login(fixture.username, PASSWORD)).isNotBlank();
    }

    /**
     * The last-login time is set to now, within a minute. The two auth flags switch independently,
     * and an id that no account has (Long.MAX_VALUE) is refused for both.
     */
    @Test
    void loginTimeAndAuthSwitchesAreStored() throws Exception {
        Fixture fixture = tenantWithUser();
        String path = GLOBAL + "/accounts/" + fixture.account.getAccountId();
        call(patch(path + "/last-login-time"), fixture.token, null);
        assertThat(stored(fixture).getLastLoginTime()).isCloseTo(new java.util.Date(), 60_000);

        call(patch(path + "/double-auth").param("status", "true"), fixture.token, null);
        call(patch(path + "/bind-auth").param("status", "true"), fixture.token, null);
        assertThat(stored(fixture).getDoubleAuthFlag()).isTrue();
        assertThat(stored(fixture).getBindAuthFlag()).isTrue();
        call(patch(path + "/double-auth").param("status", "false"), fixture.token, null);
        assertThat(stored(fixture).getDoubleAuthFlag()).isFalse();

        assertThat(refusal(patch(GLOBAL + "/accounts/" + Long.MAX_VALUE + "/double-auth").param("status", "true"), fixture.token, null))
                .isEqualTo("账号不存在！");
        assertThat(refusal(patch(GLOBAL + "/accounts/" + Long.MAX_VALUE + "/bind-auth").param("status", "true"), fixture.token, null))
                .isEqualTo("账号不存在！");
    }

    /**
     * The encrypted-password endpoint answers the stored hash unchanged; an unknown id gets the
     * entity-not-found refusal.
     */
    @Test
    void infoAndEncryptedPassword() throws Exception {
        Fixture fixture = tenantWithUser();
        String path = GLOBAL + "/accounts/" + fixture.account.getAccountId();
        assertThat(call(get(path), fixture.token, null).path("result").path("username").asText()).isEqualTo(fixture.username);
        assertThat(call(get(path + "/encrypted-password"), fixture.token, null).path("result").asText())
                .isEqualTo(stored(fixture).getPassword());
        assertThat(refusal(get(GLOBAL + "/accounts/" + Long.MAX_VALUE), fixture.token, null)).isEqualTo("未找到实体");
    }

    /**
     * Privacy acceptance is recorded per account, site and version. An unrecorded site answers
     * false, and a check without a version accepts any recorded one. A site padded with spaces
     * still matches. Version 3 answers false when only version 2 was recorded. Recording for
     * another account id is refused.
     */
    @Test
    void privacyAgreementIsCheckedPerSiteAndVersion() throws Exception {
        Fixture fixture = tenantWithUser();
        long accountId = fixture.account.getAccountId();
        String site = "site" + unique();
        String path = CURRENT + "/accounts/" + accountId + "/privacies";
        assertThat(call(get(path).param("webSite", site), fixture.token, null).path("result").asBoolean()).isFalse();

        call(post(CURRENT + "/accounts/privacies"), fixture.token, Map.of("accountId", accountId, "webSite", site, "version", "2"));
        assertThat(call(get(path).param("webSite", site), fixture.token, null).path("result").asBoolean()).isTrue();
        assertThat(call(get(path).param("webSite", " " + site + " ").param("version", "2"), fixture.token, null).path("result").asBoolean()).isTrue();
        assertThat(call(get(path).param("webSite", site).param("version", "3"), fixture.token, null).path("result").asBoolean()).isFalse();

        assertThat(refusal(post(CURRENT + "/accounts/privacies"), fixture.token, Map.of("accountId", accountId + 1, "webSite", site)))
                .isEqualTo("账号信息与当前用户不匹配");
    }

    /**
     * The notice endpoint answers errno -1 with its deprecation message and does not process the
     * data.
     */
    @Test
    void didiNoticeAnswersThatItIsDeprecated() throws Exception {
        Fixture fixture = tenantWithUser();
        JsonNode answer = call(post(GLOBAL + "/didi/accounts/notices").param("data", "{}").param("appId", "1"), fixture.token, null);
        assertThat(answer.path("errno").asInt()).isEqualTo(-1);
        assertThat(answer.path("errmsg").asText()).isEqualTo("接口废弃中.");
    }
}
