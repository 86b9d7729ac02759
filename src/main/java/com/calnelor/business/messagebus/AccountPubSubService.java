/*
 * Publishes one Redis pub/sub message per call on a configurable channel, tenant.account by
 * default. The message is the account's JSON with only the fields marked for View.List. Redis
 * pub/sub does not keep messages, so a subscriber that is not connected at that moment never
 * receives it.
 */
package com.calnelor.business.messagebus;

import com.calnelor.entity.Account;

import io.geewit.core.jackson.view.View;
import io.geewit.web.utils.JsonUtils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Publishes saved accounts as JSON on the account channel (Redis pub/sub), written through
 * View.List as the API lists them, so relations are left out.
 */
@Service
public class AccountPubSubService {

    @Value("${xforce.pubsub.channel.account:tenant.account}")
    private String channel;

    private final StringRedisTemplate redisTemplate;

    public AccountPubSubService(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public void publish(Account account) {
        redisTemplate.convertAndSend(channel, JsonUtils.toJson(account, View.List.class));
    }
}
