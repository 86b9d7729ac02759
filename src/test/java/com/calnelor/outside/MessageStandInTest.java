/*
 * Checks the messages sent when an account is created and when a login code is requested, as
 * awaitSent and sentCode report them. A new account with a random password and sending turned on
 * gets its password by email when it has an email, or by SMS when it has only a phone; the tests
 * confirm the sent password opens the account. A sent six-digit code passes its check once, fails
 * the second time, and an email code fails against the wrong address.
 */
package com.calnelor.outside;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.calnelor.business.account.service.AccountService;
import com.calnelor.business.message.service.MessageService;
import com.calnelor.excel.ExcelTest;
import com.calnelor.tenant.security.core.utils.CryptUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class MessageStandInTest extends ExcelTest {

    @Autowired
    private AccountService accountService;
    @Autowired
    private MessageService messageService;

    /**
     * Posts the account fields and returns the new account's id from result.accountId.
     */
    private long createAccount(Fixture fixture, Map<String, Object> account) throws Exception {
        return call(post(GLOBAL + "/accounts"), fixture.token, account).path("result").path("accountId").asLong();
    }

    @Test
    void newAccountsPasswordIsSentByMailElseBySms() throws Exception {
        Fixture fixture = tenantWithUser();
        String email = email();
        long mailAccountId = createAccount(fixture, Map.of("username", email, "email", email, "randomPassword", true, "enableSendMsg", true));

        JsonNode mail = awaitSent("email", sent -> email.equals(sent.path("email").asText())).get(0);
        assertThat(mail.path("templateCode").asText()).isEqualTo("EMAIL_USER_CREATE");
        assertThat(mail.path("tenantId").asLong()).isEqualTo(fixture.tenant.getTenantId());
        assertThat(mail.path("props").path("tenantName").asText()).isEqualTo(fixture.tenant.getTenantName());
        String password = mail.path("props").path("password").asText();
        // The mailed password must pass the account's password check, which shows it is the
        // password actually set.
        accountService.checkPasswordByAccountId(mailAccountId, password);
        // The stored value must equal CryptUtils.encryptPassword of the username (here the email)
        // and the mailed password, so the password was stored only in its encrypted form.
        assertThat(accountDao.findById(mailAccountId).orElseThrow().getPassword()).isEqualTo(CryptUtils.encryptPassword(email, password, ""));

        String phone = phone();
        long smsAccountId = createAccount(fixture, Map.of("username", phone, "telPhone", phone, "randomPassword", true, "enableSendMsg", true));

        JsonNode sms = awaitSent("sms", sent -> phone.equals(sent.path("mobile").asText())).get(0);
        assertThat(sms.path("templateCode").asText()).isEqualTo("SMS_USER_CREATE");
        // The SMS parameters arrive as JSON text in templateParamJson, so they are parsed again to
        // read the tenant name and the password.
        JsonNode params = json.readTree(sms.path("templateParamJson").asText());
        assertThat(params.path("tenant").asText()).isEqualTo(fixture.tenant.getTenantName());
        accountService.checkPasswordByAccountId(smsAccountId, params.path("password").asText());
    }

    @Test
    void sentCodesReachTheStandInAndAreGoodOnce() throws Exception {
        String phone = phone();
        // The code request needs no token, and it returns the id that the check requires along
        // with the code.
        String smsId = call(post(GLOBAL + "/accounts/phone/code").param("phone", phone), null, null).path("result").asText();
        String smsCode = sentCode(phone);
        assertThat(smsCode).matches("\\d{6}");
        assertThat(messageService.checkAuthSmsCode(smsCode, phone, smsId)).isTrue();
        // The second check with the same code and id fails, so a code is good only once.
        assertThat(messageService.checkAuthSmsCode(smsCode, phone, smsId)).isFalse();

        String email = email();
        String emailId = call(post(GLOBAL + "/accounts/email/code").param("email", email), null, null).path("result").asText();
        String emailCode = sentCode(email);
        assertThat(emailCode).matches("\\d{6}");
        // Checking against the wrong address first and failing shows that a mismatch does not use
        // up the code, since the right address still passes afterwards.
        assertThat(messageService.checkAuthEmailCode(emailCode, phone, emailId)).isFalse();
        assertThat(messageService.checkAuthEmailCode(emailCode, email, emailId)).isTrue();
    }
}
