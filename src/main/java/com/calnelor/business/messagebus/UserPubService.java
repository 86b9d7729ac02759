/*
 * Both methods serialize an insertion-ordered map to JSON with JsonUtils under the View.List view
 * and send it through the StringRedisTemplate. They share one channel, so a subscriber tells the
 * two message shapes apart only by their keys: user, account and tenant, or tenantId and user.
 */
package com.calnelor.business.messagebus;

import com.calnelor.entity.Account;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;

import io.geewit.core.jackson.view.View;
import io.geewit.web.utils.JsonUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Publishes saved users on the user channel (Redis pub/sub), with what the caller passes beside
 * them, written through View.List as the API lists them.
 */
@Service
public class UserPubService {

    /**
     * Channel name from the property xforce.pubsub.channel.user, falling back to "tenant.user"
     * when the property is unset.
     */
    @Value("${xforce.pubsub.channel.user:tenant.user}")
    private String channel;

    private final StringRedisTemplate redisTemplate;

    public UserPubService(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /** Sends {"user": …, "account": …, "tenant": …}. */
    public void pub(User user, Account account, Tenant tenant) {
        // A LinkedHashMap keeps the keys in insertion order, so the JSON object lists user,
        // account, tenant in that order for any listener that reads by position.
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("user", user);
        message.put("account", account);
        message.put("tenant", tenant);
        redisTemplate.convertAndSend(channel, JsonUtils.toJson(message, View.List.class));
    }

    /** Sends {"tenantId": …, "user": …}. */
    public void sendUserToPubsub(User user, Long tenantId) {
        // Same channel and view as pub, but this shape carries only the tenant id next to the
        // user, with no account or tenant objects.
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("tenantId", tenantId);
        message.put("user", user);
        redisTemplate.convertAndSend(channel, JsonUtils.toJson(message, View.List.class));
    }
}
