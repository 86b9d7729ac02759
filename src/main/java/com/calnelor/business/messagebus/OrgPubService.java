/*
 * Wraps an organisation and an event type in an ordered map and publishes it as JSON on a
 * configurable Redis channel, tenant.org by default. The LinkedHashMap keeps type ahead of org in
 * the JSON, and the View.List view limits the fields written for the org inside the map.
 */
package com.calnelor.business.messagebus;

import com.calnelor.entity.OrgStruct;

import io.geewit.core.jackson.view.View;
import io.geewit.web.utils.JsonUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Publishes saved or deleted organisations on the org channel (Redis pub/sub) as
 * {"type": "save"|"delete", "org": …}, written through View.List as the API lists them.
 */
@Service
public class OrgPubService {

    @Value("${xforce.pubsub.channel.org:tenant.org}")
    private String channel;

    private final StringRedisTemplate redisTemplate;

    public OrgPubService(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public void sendOrgMsg(String type, OrgStruct org) {
        Map<String, Object> message = new LinkedHashMap<>();
        // Any string is published as given; nothing here limits it to save or delete.
        message.put("type", type);
        message.put("org", org);
        redisTemplate.convertAndSend(channel, JsonUtils.toJson(message, View.List.class));
    }
}
