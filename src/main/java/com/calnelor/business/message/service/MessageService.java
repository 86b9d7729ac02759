/*
 * Sends one-time verification codes by SMS or e-mail and checks them. Each send method draws a
 * numeric code codeLength digits long and stores it through keep under a new random message id for
 * expireMinutes. It then asks the message service to deliver the code using a template and tenant
 * 0, and returns the message id, which the caller must pass back with the code. Checking compares
 * the stored value with code:target and deletes the key on a match, so a code matches only the
 * target it was sent to.
 */
package com.calnelor.business.message.service;

import com.calnelor.feign.tenant.message.EmailContentFeignClient;
import com.calnelor.feign.tenant.message.SmsMessageFeignClient;
import com.xforececlound.message.model.EmailContentReq;
import com.xforececlound.message.model.SmsMessageReq;

import io.geewit.web.utils.JsonUtils;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Verification codes: a random numeric code is kept in Redis under a message id, together with
 * the phone or e-mail it was sent to, and sent through the message service. A code that matches
 * is removed, so it can be used once.
 */
@Service
public class MessageService {
    private static final Logger logger = LoggerFactory.getLogger(MessageService.class);

    private static final String KEY_PREFIX = "AUTH_CODE:";
    private static final String SMS_TEMPLATE = "SMS_AUTH_CODE";
    private static final String EMAIL_TEMPLATE = "EMAIL_AUTH_CODE";
    /** Verification codes are not tied to a tenant. */
    private static final long TENANT_ID = 0L;

    private final SmsMessageFeignClient smsMessageFeignClient;
    private final EmailContentFeignClient emailContentFeignClient;
    private final StringRedisTemplate redisTemplate;

    /**
     * Codes are digit strings and may start with 0, as in 042917, so they are compared as text,
     * never as numbers.
     */
    @Value("${xforce.message.auth-code.length:6}")
    private int codeLength;

    /**
     * The Redis time-to-live of a stored code. Once it passes, the key is gone and check returns
     * false.
     */
    @Value("${xforce.message.auth-code.expire-minutes:5}")
    private long expireMinutes;

    public MessageService(SmsMessageFeignClient smsMessageFeignClient,
                          EmailContentFeignClient emailContentFeignClient,
                          StringRedisTemplate redisTemplate) {
        this.smsMessageFeignClient = smsMessageFeignClient;
        this.emailContentFeignClient = emailContentFeignClient;
        this.redisTemplate = redisTemplate;
    }

    /**
     * @return the message id to pass back with the code
     */
    public String sendAuthSmsCode(String phone) {
        String code = RandomStringUtils.randomNumeric(codeLength);
        // The code is stored before sending, so a delivered code can be checked. If the send call
        // throws, the stored code simply expires.
        String msgId = keep(code, phone);
        SmsMessageReq request = new SmsMessageReq();
        request.setMobile(phone);
        request.setTemplateCode(SMS_TEMPLATE);
        // The SMS template receives the code inside a JSON object, such as {"code":"123456"}.
        request.setTemplateParamJson(JsonUtils.toJson(Collections.singletonMap("code", code)));
        request.setTenantId(TENANT_ID);
        logger.info("send auth code to telphone = {}, msgId = {}", phone, msgId);
        // The tenant travels both in the request and as the call's first argument, there as the
        // string 0.
        smsMessageFeignClient.send(String.valueOf(TENANT_ID), request);
        return msgId;
    }

    /**
     * @return the message id to pass back with the code
     */
    public String sendAuthEmailCode(String email) {
        String code = RandomStringUtils.randomNumeric(codeLength);
        String msgId = keep(code, email);
        EmailContentReq request = new EmailContentReq();
        request.setEmail(email);
        request.setTemplateCode(EMAIL_TEMPLATE);
        request.setProps(Collections.singletonMap("code", code));
        request.setTenantId(TENANT_ID);
        logger.info("send auth code to email = {}, msgId = {}", email, msgId);
        emailContentFeignClient.send(String.valueOf(TENANT_ID), request);
        return msgId;
    }

    public boolean checkAuthSmsCode(String code, String phone, String msgId) {
        return check(code, phone, msgId);
    }

    public boolean checkAuthEmailCode(String code, String email, String msgId) {
        return check(code, email, msgId);
    }

    private String keep(String code, String target) {
        // The UUID's dashes are removed, leaving 32 hex characters.
        String msgId = UUID.randomUUID().toString().replace("-", "");
        // The value joins the code and target with a colon: code 123456 sent to target T is stored
        // as 123456:T.
        redisTemplate.opsForValue().set(KEY_PREFIX + msgId, code + ":" + target, expireMinutes, TimeUnit.MINUTES);
        return msgId;
    }

    /**
     * True when the code was sent to this target under this message id and has not expired or
     * been used; the key is deleted on a match, and only the caller that deletes it wins.
     */
    private boolean check(String code, String target, String msgId) {
        // Blank input never matches, even when a blank target was stored at send time.
        if (StringUtils.isAnyBlank(code, target, msgId)) {
            return false;
        }
        String key = KEY_PREFIX + msgId;
        String kept = redisTemplate.opsForValue().get(key);
        // The whole stored string is compared, so the code must have been sent to this exact
        // target. An expired or unknown id gives null and fails here.
        if (!(code + ":" + target).equals(kept)) {
            return false;
        }
        // A null result from delete, as happens inside a Redis pipeline or transaction, is treated
        // as false.
        return Boolean.TRUE.equals(redisTemplate.delete(key));
    }
}
