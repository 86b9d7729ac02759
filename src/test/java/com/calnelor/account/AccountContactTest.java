/*
 * Integration tests of adding, changing, binding and unbinding an account's phone and e-mail. Each
 * flow first asks for a code, and the answer is a msgId. The test then reads the code actually
 * sent through sentCode and sends it back with the msgId and a password. The stored salt follows
 * the login name, so each successful change is followed by a login with the new contact and the
 * unchanged password.
 */
package com.calnelor.account;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.calnelor.entity.Account;
import com.calnelor.tenant.security.core.utils.CryptUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AccountContactTest extends AccountTestSupport {

    /**
     * Both senders need no token and return the msgId held in "result".
     */
    private String sendPhoneCode(String phone) throws Exception {
        return call(post(GLOBAL + "/accounts/phone/code").param("phone", phone), null, null).path("result").asText();
    }

    private String sendEmailCode(String email) throws Exception {
        return call(post(GLOBAL + "/accounts/email/code").param("email", email), null, null).path("result").asText();
    }

    /**
     * Builds a mutable map, so tests can add a username or swap the captcha afterwards.
     */
    private Map<String, Object> request(String field, String value, String captcha, String msgId, String password) {
        Map<String, Object> request = new HashMap<>();
        request.put(field, value);
        request.put("captcha", captcha);
        request.put("msgId", msgId);
        request.put("password", password);
        return request;
    }

    /**
     * A six-character code is sent for a new, well-formed phone or e-mail. Malformed contacts are
     * refused, and once an account holds the contact, a further code for it is refused.
     */
    @Test
    void codesAreSentOnlyToNewWellFormedContacts() throws Exception {
        Fixture fixture = tenantWithUser();
        String phone = phone();
        String email = email();
        assertThat(sendPhoneCode(phone)).isNotBlank();
        assertThat(sentCode(phone)).hasSize(6);
        assertThat(sendEmailCode(email)).isNotBlank();
        assertThat(sentCode(email)).hasSize(6);

        assertThat(refusal(post(GLOBAL + "/accounts/phone/code").param("phone", "12345"), null, null)).isEqualTo("手机号码格式不正确");
        assertThat(refusal(post(GLOBAL + "/accounts/email/code").param("email", "not-an-email"), null, null)).isEqualTo("邮箱格式不正确");
        // Writing the contacts straight into the stored account makes them taken for the refusal
        // checks below.
        Account account = stored(fixture);
        account.setTelPhone(phone);
        account.setEmail(email);
        accountDao.saveAndFlush(account);
        assertThat(refusal(post(GLOBAL + "/accounts/phone/code").param("phone", phone), null, null)).isEqualTo("该手机号已存在");
        assertThat(refusal(post(GLOBAL + "/accounts/email/code").param("email", email), null, null)).isEqualTo("该邮箱已存在");
    }

    /**
     * The format of the new phone is checked even when the code is right. After the change, both
     * phone and salt are the new phone, and a login by phone with the old password works, so the
     * password was rehashed under the new salt. The password may be sent plain here.
     */
    @Test
    void currentAccountChangesPhoneWithCodeAndPassword() throws Exception {
        Fixture fixture = tenantWithUser();
        String phone = phone();
        String msgId = sendPhoneCode(phone);
        assertThat(refusal(put(CURRENT + "/accounts/phone"), fixture.token, request("phone", phone, "wrong", msgId, PASSWORD))).isEqualTo("验证码错误");
        assertThat(refusal(put(CURRENT + "/accounts/phone"), fixture.token, request("phone", "12345", sentCode(phone), msgId, PASSWORD)))
                .isEqualTo("手机号码格式不正确");

        call(put(CURRENT + "/accounts/phone"), fixture.token, request("phone", phone, sentCode(phone), msgId, PASSWORD));
        assertThat(stored(fixture).getTelPhone()).isEqualTo(phone);
        assertThat(stored(fixture).getSalt()).isEqualTo(phone);
        assertThat(login(phone, PASSWORD)).isNotBlank();

        String other = phone();
        String otherId = sendPhoneCode(other);
        // A right code with a wrong password is still refused.
        assertThat(refusal(put(CURRENT + "/accounts/phone"), fixture.token, request("phone", other, sentCode(other), otherId, "wrong")))
                .isEqualTo("密码错误");
    }

    /**
     * The same flow for e-mail, here with the encrypted password; a malformed address is refused
     * even with a made-up code.
     */
    @Test
    void currentAccountChangesEmailWithCodeAndPassword() throws Exception {
        Fixture fixture = tenantWithUser();
        String email = email();
        String msgId = sendEmailCode(email);
        assertThat(refusal(put(CURRENT + "/accounts/email"), fixture.token, request("email", email, "wrong", msgId, PASSWORD))).isEqualTo("验证码错误");

        call(put(CURRENT + "/accounts/email"), fixture.token, request("email", email, sentCode(email), msgId, encrypt(PASSWORD)));
        assertThat(stored(fixture).getEmail()).isEqualTo(email);
        assertThat(login(email, PASSWORD)).isNotBlank();

        assertThat(refusal(put(CURRENT + "/accounts/email"), fixture.token, request("email", "bad@", "1", msgId, PASSWORD))).isEqualTo("邮箱格式不正确");
    }

    /**
     * Binding needs no token, because username and password identify the account. A fresh code is
     * asked for before the retry. Replaying the successful request is refused as a wrong code, so
     * a code works only once.
     */
    @Test
    void bindPhoneByUsernameAndPassword() throws Exception {
        Fixture fixture = tenantWithUser();
        String phone = phone();
        String msgId = sendPhoneCode(phone);
        Map<String, Object> request = request("phone", phone, sentCode(phone), msgId, "wrong");
        request.put("username", fixture.username);
        assertThat(refusal(put(GLOBAL + "/accounts/phone/bind"), null, request)).isEqualTo("密码错误");

        msgId = sendPhoneCode(phone);
        request = request("phone", phone, sentCode(phone), msgId, PASSWORD);
        request.put("username", fixture.username);
        call(put(GLOBAL + "/accounts/phone/bind"), null, request);
        assertThat(stored(fixture).getTelPhone()).isEqualTo(phone);
        assertThat(login(phone, PASSWORD)).isNotBlank();
        assertThat(refusal(put(GLOBAL + "/accounts/phone/bind"), null, request)).isEqualTo("验证码错误");
    }

    /**
     * Unlike the phone case, the retry keeps the same msgId and only replaces the captcha, so a
     * wrong captcha leaves the sent code usable.
     */
    @Test
    void bindEmailByUsernameAndPassword() throws Exception {
        Fixture fixture = tenantWithUser();
        String email = email();
        String msgId = sendEmailCode(email);
        Map<String, Object> request = request("email", email, "wrong", msgId, PASSWORD);
        request.put("username", fixture.username);
        assertThat(refusal(put(GLOBAL + "/accounts/email/bind"), null, request)).isEqualTo("验证码错误");

        request.put("captcha", sentCode(email));
        call(put(GLOBAL + "/accounts/email/bind"), null, request);
        assertThat(stored(fixture).getEmail()).isEqualTo(email);
        assertThat(login(email, PASSWORD)).isNotBlank();
    }

    /**
     * Unbinding is refused while no phone is bound. The phone, the salt and a matching hash are
     * written directly to set up a bound account. After unbinding, the phone is an empty string
     * rather than null, the salt is the username again, and the username login works with the same
     * password.
     */
    @Test
    void unbindPhoneKeepsThePasswordUnderTheUsername() throws Exception {
        Fixture fixture = tenantWithUser();
        assertThat(refusal(put(CURRENT + "/accounts/phone/unbind"), fixture.token, Map.of("password", PASSWORD))).isEqualTo("未绑定手机号，不能解绑");
        String phone = phone();
        Account account = stored(fixture);
        account.setTelPhone(phone);
        account.setSalt(phone);
        account.setPassword(CryptUtils.encryptPassword(phone, PASSWORD, ""));
        accountDao.saveAndFlush(account);
        assertThat(refusal(put(CURRENT + "/accounts/phone/unbind"), fixture.token, Map.of("password", "wrong"))).isEqualTo("密码错误");

        call(put(CURRENT + "/accounts/phone/unbind"), fixture.token, Map.of("password", encrypt(PASSWORD)));
        assertThat(stored(fixture).getTelPhone()).isEmpty();
        assertThat(stored(fixture).getSalt()).isEqualTo(fixture.username);
        assertThat(login(fixture.username, PASSWORD)).isNotBlank();
    }

    /**
     * The same as the phone case, for e-mail, with the password sent plain.
     */
    @Test
    void unbindEmailKeepsThePasswordUnderTheUsername() throws Exception {
        Fixture fixture = tenantWithUser();
        assertThat(refusal(put(CURRENT + "/accounts/email/unbind"), fixture.token, Map.of("password", PASSWORD))).isEqualTo("未绑定邮箱，不能解绑");
        String email = email();
        Account account = stored(fixture);
        account.setEmail(email);
        account.setSalt(email);
        account.setPassword(CryptUtils.encryptPassword(email, PASSWORD, ""));
        accountDao.saveAndFlush(account);
        assertThat(refusal(put(CURRENT + "/accounts/email/unbind"), fixture.token, Map.of("password", "wrong"))).isEqualTo("密码错误");

        call(put(CURRENT + "/accounts/email/unbind"), fixture.token, Map.of("password", PASSWORD));
        assertThat(stored(fixture).getEmail()).isEmpty();
        assertThat(stored(fixture).getSalt()).isEqualTo(fixture.username);
        assertThat(login(fixture.username, PASSWORD)).isNotBlank();
    }
}
