/*
 * Runs after the first factor has passed and decides whether a second one is needed. For a
 * second-step request it only deletes that request's ticket. For a first step of an account with
 * doubleAuthFlag, it stores a Redis hash under TICKET_PREFIX plus a new id, holding the account,
 * user, login name and the factor still owed. It then puts the id and a prompt into the context.
 * The two second-step filters read that hash back through findTicket and idOf.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.business.message.service.MessageService;
import com.calnelor.entity.Account;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.PasswordLoginRequest;
import com.calnelor.security.login.request.SmsLoginRequest;
import com.calnelor.security.login.request.TwoFactorPasswordLoginRequest;
import com.calnelor.security.login.request.TwoFactorSmsLoginRequest;
import com.calnelor.security.strategy.filter.StrategyFilter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Two-factor check. A first step (password or SMS login) of an account with doubleAuthFlag ends
 * here with a ticket kept in Redis: after a password, an SMS code is sent to the account's phone
 * and the second step is a TwoFactorSmsLoginRequest; after an SMS code, the second step is a
 * TwoFactorPasswordLoginRequest. A second step that got here has passed its factor, so its ticket
 * is used up.
 */
@SuperBuilder
public class TwoFactorValidStrategyFilter<T extends LoginRequest> extends StrategyFilter<T> {

    /**
     * A ticket's Redis key is this prefix followed by the ticket id handed to the client.
     */
    public static final String TICKET_PREFIX = "LOGIN_TWO_FACTOR_TICKET_";
    /**
     * A ticket not used within these minutes expires in Redis, and findTicket then finds nothing.
     */
    public static final int TICKET_TIMEOUT_MINUTES = 5;
    public static final String TICKET_INVALID_MESSAGE = "两步认证已失效，请重新登录";

    /**
     * Field names of the ticket hash; the second-step filters read the same names.
     */
    public static final String ACCOUNT_ID = "accountId";
    public static final String USER_ID = "userId";
    public static final String LOGIN_NAME = "loginName";
    public static final String FACTOR = "factor";
    public static final String PHONE = "phone";
    public static final String MSG_ID = "msgId";

    /**
     * Values of FACTOR: the factor the second step must still present, not the one already given.
     */
    public static final String FACTOR_SMS = "sms";
    public static final String FACTOR_PASSWORD = "password";

    @Override
    public void doFilter(LoginContext<T> loginContext) {
        LoginRequest request = loginContext.getLoginRequest();
        RedisTemplate<Object, Object> redisTemplate = redisTemplate();
        // Deleting the key means a second request with the same ticket id finds nothing in
        // findTicket.
        if (request instanceof TwoFactorPasswordLoginRequest) {
            redisTemplate.delete(TICKET_PREFIX + ((TwoFactorPasswordLoginRequest) request).getTicket());
            return;
        }
        if (request instanceof TwoFactorSmsLoginRequest) {
            redisTemplate.delete(TICKET_PREFIX + ((TwoFactorSmsLoginRequest) request).getTicket());
            return;
        }
        Account account = loginContext.getAccount();
        // Boolean.TRUE.equals treats a null flag as off, so such accounts finish with one factor.
        if (account == null || !Boolean.TRUE.equals(account.getDoubleAuthFlag())) {
            return;
        }
        Map<String, Object> ticket = new HashMap<>();
        ticket.put(ACCOUNT_ID, account.getAccountId());
        ticket.put(USER_ID, loginContext.getUser().getId());
        ticket.put(LOGIN_NAME, loginContext.getLoginName());
        String message;
        // After a password the owed factor is an SMS code. The code is sent now, and the returned
        // message id is kept so the code can be checked later.
        if (request instanceof PasswordLoginRequest) {
            String phone = account.getTelPhone();
            // Without a phone no code can be sent, so the login fails here rather than going on
            // with one factor.
            if (StringUtils.isBlank(phone)) {
                fail(loginContext, "账号未绑定手机号，无法完成两步认证");
                return;
            }
            ticket.put(FACTOR, FACTOR_SMS);
            ticket.put(PHONE, phone);
            ticket.put(MSG_ID, getBean(MessageService.class).sendAuthSmsCode(phone));
            message = "需要两步认证，验证码已发送至绑定的手机";
        } else if (request instanceof SmsLoginRequest) {
            ticket.put(FACTOR, FACTOR_PASSWORD);
            message = "需要两步认证，请输入密码";
        } else {
            // Other first-step request types get no ticket and finish with one factor.
            return;
        }
        // A random UUID with its dashes removed gives a 32-character hex id that serves as both
        // ticket id and key suffix.
        String ticketId = UUID.randomUUID().toString().replace("-", "");
        redisTemplate.opsForHash().putAll(TICKET_PREFIX + ticketId, ticket);
        // Set after the hash is written, because expire on a key that does not exist yet has no
        // effect.
        redisTemplate.expire(TICKET_PREFIX + ticketId, TICKET_TIMEOUT_MINUTES, TimeUnit.MINUTES);
        loginContext.setMessage(message);
        loginContext.setTicket(ticketId);
    }

    /**
     * The data of a ticket that waits for the given factor, or null when there is no such ticket.
     */
    public static Map<Object, Object> findTicket(RedisTemplate<Object, Object> redisTemplate, String ticketId, String factor) {
        if (StringUtils.isBlank(ticketId)) {
            return null;
        }
        // entries gives an empty map for a missing or expired key, so FACTOR is null and the
        // result is null. A ticket waiting for the other factor is refused the same way.
        Map<Object, Object> ticket = redisTemplate.opsForHash().entries(TICKET_PREFIX + ticketId);
        return factor.equals(ticket.get(FACTOR)) ? ticket : null;
    }

    /**
     * Reads an id stored in the ticket, widening any Number to long, so 42 comes back as 42L
     * whether stored as Integer or Long. A missing or non-numeric value gives null.
     */
    public static Long idOf(Map<Object, Object> ticket, String key) {
        Object value = ticket.get(key);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }
}
