/*
 * Redis cache for User objects, each stored as JSON with an expiry. get, put and clean share
 * nothing but the key that key() builds, so a change to that format must stay the same across all
 * three. JSON failures are logged and swallowed, so a failed put leaves no entry and a failed read
 * reports a miss; callers must be able to load the user another way.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.entity.User;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

import java.time.Duration;
import java.util.Optional;

/**
 * Keeps the users loaded for a login in Redis, as JSON under one key per user id and login id.
 * An entry lives until logoff or until its expiry passes.
 */
@Service
public class UserRedisCacheService {
    private static final Logger logger = LoggerFactory.getLogger(UserRedisCacheService.class);

    private static final String KEY_PREFIX = "tenant:user:";

    private final StringRedisTemplate redisTemplate;
    private final ObjectMapper objectMapper;

    /**
     * Defaults to 30 minutes when the property is unset; every put restarts the expiry, since it
     * replaces both the value and its time to live.
     */
    @Value("${xforce.tenant.user.cache.expire-minutes:30}")
    private long expireMinutes;

    public UserRedisCacheService(StringRedisTemplate redisTemplate, ObjectMapper objectMapper) {
        this.redisTemplate = redisTemplate;
        this.objectMapper = objectMapper;
    }

    /**
     * The cached user; empty when none is stored or the stored copy can no longer be read.
     */
    public Optional<User> getUserByUserIdAndLoginId(long userId, String loginId) {
        // Null both when nothing was ever stored and when the entry has expired.
        String json = redisTemplate.opsForValue().get(key(userId, loginId));
        if (json == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(objectMapper.readValue(json, User.class));
        } catch (JsonProcessingException e) {
            // The unreadable entry stays in Redis until it expires, is cleaned, or the next put
            // overwrites it.
            logger.warn("unreadable cached user(userId:{}, loginId:{}): {}", userId, loginId, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Stores (or replaces) the cached user.
     */
    public void pubUserByUserIdAndLoginId(User user, long userId, String loginId) {
        try {
            String json = objectMapper.writeValueAsString(user);
            // Overwrites any earlier value for the same user and login and sets a fresh time to
            // live.
            redisTemplate.opsForValue().set(key(userId, loginId), json, Duration.ofMinutes(expireMinutes));
        } catch (JsonProcessingException e) {
            logger.warn("user(userId:{}, loginId:{}) not cached: {}", userId, loginId, e.getMessage());
        }
    }

    public void cleanUserByUserIdAndLoginId(long userId, String loginId) {
        // Deleting a key that is absent or already expired does nothing.
        redisTemplate.delete(key(userId, loginId));
    }

    private static String key(long userId, String loginId) {
        // E.g. user 42 with login "abc" gives "tenant:user:42:abc"; a null loginId becomes the
        // text "null" through string concatenation.
        return KEY_PREFIX + userId + ":" + loginId;
    }
}
