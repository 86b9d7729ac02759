/*
 * Integration tests of the password endpoints and of the tenant password policies. Policies are
 * installed per tenant with policy(...). Several flows first ask for a code and answer it with the
 * code read back through sentCode. The repetition test reads the password history from Redis,
 * which is written asynchronously, so it waits for the history between changes.
 */
package com.calnelor.account;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.calnelor.entity.Account;
import com.calnelor.security.strategy.model.PasswordExpiredStrategy;
import com.calnelor.security.strategy.model.PasswordPatternStrategy;
import com.calnelor.security.strategy.model.PasswordRepetitionStrategy;
import com.calnelor.tenant.security.core.utils.CryptUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

class AccountPasswordTest extends AccountTestSupport {

    /**
     * Has letters and digits but no symbol, which the pattern test relies on.
     */
    private static final String NEW_PASSWORD = "Newpassw0rd99";

    @Autowired
    StringRedisTemplate redis;

    /**
     * Body of a reset by username: the original password, then the new one.
     */
    private Map<String, String> reset(Fixture fixture, String original, String password) {
        return Map.of("username", fixture.username, "originalPassword", original, "password", password);
    }

    /**
     * The original password goes encrypted and the new one plain. Once the password has changed,
     * sending the old one as original is refused with an account-not-found message, so the account
     * is looked up by username together with the original password. The reset endpoint refuses a
     * new password equal to the original, and an empty username fails validation.
     */
    @Test
    void resetByUsernameNeedsTheOriginalPassword() throws Exception {
        Fixture fixture = tenantWithUser();
        assertThat(call(put(GLOBAL + "/accounts/password"), null, reset(fixture, encrypt(PASSWORD), NEW_PASSWORD)).path("result").asText())
                .isEqualTo("更改成功");
        assertThat(login(fixture.username, NEW_PASSWORD)).isNotBlank();

        assertThat(refusal(put(GLOBAL + "/accounts/password"), null, reset(fixture, PASSWORD, "Other0ne1234")))
                .isEqualTo("未找到账号:" + fixture.username);
        assertThat(refusal(put(CURRENT + "/accounts/password/reset"), null, reset(fixture, NEW_PASSWORD, NEW_PASSWORD)))
                .isEqualTo("新密码不能和原密码一样");
        assertThat(invalid(put(CURRENT + "/accounts/password/reset"), null, Map.of("username", "", "password", NEW_PASSWORD)))
                .contains("用户名不能为空");
    }

    /**
     * The hash is built with the stored salt, so the endpoint stores it as given and the new
     * password then logs in; no token is sent.
     */
    @Test
    void ciphertextIsStoredAsGiven() throws Exception {
        Fixture fixture = tenantWithUser();
        String hash = CryptUtils.encryptPassword(stored(fixture).getSalt(), NEW_PASSWORD, "");
        call(put(GLOBAL + "/accounts/password/ciphertext"), null, Map.of("accountId", fixture.account.getAccountId(), "password", hash));
        assertThat(stored(fixture).getPassword()).isEqualTo(hash);
        assertThat(login(fixture.username, NEW_PASSWORD)).isNotBlank();

        assertThat(refusal(put(GLOBAL + "/accounts/password/ciphertext"), null, Map.of("accountId", Long.MAX_VALUE, "password", hash)))
                .isEqualTo("未找到实体");
    }

    /**
     * The new password must be in the encrypted form. A plain one is refused as unparsable, and
     * one equal to the current password is refused.
     */
    @Test
    void changeByAccountIdTakesAnEncryptedNewPassword() throws Exception {
        Fixture fixture = tenantWithUser();
        String path = GLOBAL + "/accounts/" + fixture.account.getAccountId() + "/password";
        call(put(path), fixture.token, Map.of("password", encrypt(NEW_PASSWORD)));
        assertThat(login(fixture.username, NEW_PASSWORD)).isNotBlank();

        assertThat(refusal(put(path), fixture.token, Map.of("password", "Plain0password"))).isEqualTo("密码解析错误");
        assertThat(refusal(put(path), fixture.token, Map.of("password", encrypt(NEW_PASSWORD)))).isEqualTo("新密码不能和原密码一样");
    }

    /**
     * Check accepts the current password both encrypted and plain, and answers code "1".
     */
    @Test
    void checkPasswordOfTheCurrentAccount() throws Exception {
        Fixture fixture = tenantWithUser();
        assertThat(call(post(CURRENT + "/accounts/password/check"), fixture.token, Map.of("password", encrypt(PASSWORD))).path("code").asText())
                .isEqualTo("1");
        assertThat(call(post(CURRENT + "/accounts/password/check"), fixture.token, Map.of("password", PASSWORD)).path("code").asText())
                .isEqualTo("1");
        assertThat(refusal(post(CURRENT + "/accounts/password/check"), fixture.token, Map.of("password", "wrong"))).isEqualTo("密码错误");
    }

    /**
     * A code is refused for an account without a phone, and with another message for an unknown
     * username. After withPhone the code goes to the phone. The change clears changePasswordFlag,
     * and replaying the same request is refused, so the code works only once.
     */
    @Test
    void changeWithACodeSentToTheAccountsPhone() throws Exception {
        Fixture fixture = tenantWithUser();
        assertThat(refusal(post(GLOBAL + "/accounts/valid-code").param("username", fixture.username), null, null)).isEqualTo("不存在的账号");
        assertThat(refusal(post(GLOBAL + "/accounts/valid-code").param("username", "none" + fixture.username), null, null)).isEqualTo("不存在的用户");
        String phone = withPhone(fixture);
        Account flagged = stored(fixture);
        flagged.setChangePasswordFlag(true);
        accountDao.saveAndFlush(flagged);

        String msgId = call(post(GLOBAL + "/accounts/valid-code").param("username", fixture.username), null, null).path("result").asText();
        Map<String, String> request = Map.of("username", fixture.username, "validCode", sentCode(phone), "msgId", msgId, "password", NEW_PASSWORD);
        assertThat(refusal(put(GLOBAL + "/accounts/password/valid-code"), null, Map.of("username", fixture.username,
                "validCode", "x" + sentCode(phone), "msgId", msgId, "password", NEW_PASSWORD))).isEqualTo("验证码错误");
        call(put(GLOBAL + "/accounts/password/valid-code"), null, request);
        assertThat(login(fixture.username, NEW_PASSWORD)).isNotBlank();
        assertThat(stored(fixture).getChangePasswordFlag()).as("no longer asked to change").isFalse();
        assertThat(refusal(put(GLOBAL + "/accounts/password/valid-code"), null, request)).isEqualTo("验证码错误");
    }

    /**
     * The code may be asked for by phone instead of username. A code sent to another phone is
     * refused even though it is right, because that phone does not belong to the current account.
     * The accepted change also clears changePasswordFlag.
     */
    @Test
    void currentUserChangesWithACode() throws Exception {
        Fixture fixture = tenantWithUser();
        String phone = withPhone(fixture);
        Account flagged = stored(fixture);
        flagged.setChangePasswordFlag(true);
        accountDao.saveAndFlush(flagged);
        String msgId = call(post(GLOBAL + "/accounts/valid-code").param("username", phone), null, null).path("result").asText();
        assertThat(refusal(put(CURRENT + "/accounts/password"), fixture.token,
                Map.of("account", phone, "validCode", "wrong", "msgId", msgId, "password", encrypt(NEW_PASSWORD)))).isEqualTo("验证码错误");
        String otherPhone = phone();
        String otherMsgId = call(post(GLOBAL + "/accounts/phone/code").param("phone", otherPhone), null, null).path("result").asText();
        assertThat(refusal(put(CURRENT + "/accounts/password"), fixture.token, Map.of("account", otherPhone,
                "validCode", sentCode(otherPhone), "msgId", otherMsgId, "password", encrypt(NEW_PASSWORD)))).isEqualTo("验证码接收账号不属于当前账号");

        call(put(CURRENT + "/accounts/password"), fixture.token,
                Map.of("account", phone, "validCode", sentCode(phone), "msgId", msgId, "password", encrypt(NEW_PASSWORD)));
        assertThat(login(fixture.username, NEW_PASSWORD)).isNotBlank();
        assertThat(stored(fixture).getChangePasswordFlag()).as("no longer asked to change").isFalse();
    }

    /**
     * The pattern text set here is the rule the tenant applies. NEW_PASSWORD has no symbol, so
     * both the account-id endpoint and the reset endpoint refuse it with the strategy's message. A
     * password with a symbol passes, and the stored passwdLength is then expected to be 12.
     */
    @Test
    void patternOfTheTenantIsApplied() throws Exception {
        Fixture fixture = tenantWithUser();
        PasswordPatternStrategy strategy = new PasswordPatternStrategy();
        strategy.setPattern("密码格式为12到16位，英文+数字+符号组合");
        policy(fixture.tenant.getTenantId(), strategy);

        assertThat(refusal(put(GLOBAL + "/accounts/" + fixture.account.getAccountId() + "/password"), fixture.token,
                Map.of("password", encrypt(NEW_PASSWORD)))).isEqualTo(strategy.getMessage());
        assertThat(refusal(put(GLOBAL + "/accounts/password"), null, reset(fixture, PASSWORD, NEW_PASSWORD))).isEqualTo(strategy.getMessage());

        call(put(GLOBAL + "/accounts/password"), null, reset(fixture, PASSWORD, "Symb0l#password"));
        assertThat(stored(fixture).getPasswdLength()).isEqualTo(12);
        assertThat(login(fixture.username, "Symb0l#password")).isNotBlank();
    }

    /**
     * With repetition 2, the password goes PASSWORD, NEW_PASSWORD, then a third password.
     * NEW_PASSWORD is then among the last two and is refused, while PASSWORD, three back, is
     * accepted. Each wait makes sure the history holds the latest password before the next change
     * is judged.
     */
    @Test
    void recentPasswordsAreRefused() throws Exception {
        Fixture fixture = tenantWithUser();
        // Waiting first makes sure the creation password is already in the history.
        awaitHistoryOf(fixture);
        PasswordRepetitionStrategy strategy = new PasswordRepetitionStrategy();
        strategy.setRepetition(2);
        policy(fixture.tenant.getTenantId(), strategy);
        String path = GLOBAL + "/accounts/" + fixture.account.getAccountId() + "/password";

        call(put(path), fixture.token, Map.of("password", encrypt(NEW_PASSWORD)));
        awaitHistoryOf(fixture);
        call(put(path), fixture.token, Map.of("password", encrypt("Third0password")));
        awaitHistoryOf(fixture);
        assertThat(refusal(put(path), fixture.token, Map.of("password", encrypt(NEW_PASSWORD)))).isEqualTo(strategy.getMessage());
        call(put(path), fixture.token, Map.of("password", encrypt(PASSWORD)));
        assertThat(login(fixture.username, PASSWORD)).isNotBlank();
    }

    /**
     * Forty days since the last change exceeds the 30-day limit. Login therefore answers the
     * expired message without being a refusal, and sets changePasswordFlag. A reset clears the
     * flag and sets the change time to now, and the next login answers success.
     */
    @Test
    void expiredPasswordIsRenewedByAReset() throws Exception {
        Fixture fixture = tenantWithUser();
        PasswordExpiredStrategy strategy = new PasswordExpiredStrategy();
        strategy.setExpireDays(30);
        strategy.setExpireRemindDays(5);
        policy(fixture.tenant.getTenantId(), strategy);
        Account account = stored(fixture);
        account.setPwdLastUpdateTime(Date.from(Instant.now().minus(Duration.ofDays(40))));
        accountDao.saveAndFlush(account);

        JsonNode expired = call(post(GLOBAL + "/login/password"), null, Map.of("username", fixture.username, "password", PASSWORD));
        assertThat(expired.path("message").asText()).isEqualTo("密码已过期，请修改密码");
        assertThat(stored(fixture).getChangePasswordFlag()).isTrue();

        call(put(GLOBAL + "/accounts/password"), null, reset(fixture, PASSWORD, NEW_PASSWORD));
        assertThat(stored(fixture).getChangePasswordFlag()).isFalse();
        assertThat(stored(fixture).getPwdLastUpdateTime()).isCloseTo(new Date(), 60_000);
        JsonNode renewed = call(post(GLOBAL + "/login/password"), null, Map.of("username", fixture.username, "password", NEW_PASSWORD));
        assertThat(renewed.path("message").asText()).isEqualTo("success");
    }

    /** Waits until the account's password history (kept asynchronously) starts with its stored password. */
    private void awaitHistoryOf(Fixture fixture) throws InterruptedException {
        // Index 0 is the head of the Redis list, where the newest password is expected; the wait
        // gives up after ten seconds.
        String key = "tenant:account:password-history:" + fixture.account.getAccountId();
        String password = stored(fixture).getPassword();
        await(() -> redis.opsForList().index(key, 0), password::equals, Duration.ofSeconds(10));
    }
}
