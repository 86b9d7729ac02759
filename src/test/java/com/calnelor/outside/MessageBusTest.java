/*
 * Checks the JSON messages published on the account, org and user Redis channels, whose names come
 * from properties with defaults. Each test subscribes with its own listener container before
 * making the change, then waits for the message about that entity and checks its fields. The await
 * helper puts non-matching messages back on the queue, so a test can wait for several messages in
 * any order. The containers are destroyed after each test.
 */
package com.calnelor.outside;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.calnelor.entity.OrgStruct;
import com.calnelor.excel.ExcelTest;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

/** Account, org and user changes as the Redis channels carry them. */
class MessageBusTest extends ExcelTest {

    @Autowired
    private RedisConnectionFactory redisConnectionFactory;
    @Autowired
    private StringRedisTemplate redisTemplate;
    @Value("${xforce.pubsub.channel.account:tenant.account}")
    private String accountChannel;
    @Value("${xforce.pubsub.channel.org:tenant.org}")
    private String orgChannel;
    @Value("${xforce.pubsub.channel.user:tenant.user}")
    private String userChannel;

    /**
     * subscribe fills this list and unsubscribe destroys its containers. JUnit's default lifecycle
     * creates an instance per test, so each test starts with an empty list.
     */
    private final List<RedisMessageListenerContainer> containers = new ArrayList<>();

    @AfterEach
    void unsubscribe() throws Exception {
        for (RedisMessageListenerContainer container : containers) {
            // Destroying each container ends its subscription and its connection, so a later test
            // gets no messages from this one.
            container.destroy();
        }
    }

    /** Subscribes to the channel; answers once a probe published on it has come back. */
    private BlockingQueue<String> subscribe(String channel) throws Exception {
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(redisConnectionFactory);
        container.addMessageListener((message, pattern) -> messages.add(new String(message.getBody(), StandardCharsets.UTF_8)), new ChannelTopic(channel));
        // The container is built outside Spring, so its initialising callback has to be called by
        // hand before start.
        container.afterPropertiesSet();
        container.start();
        containers.add(container);
        // Subscribing does not finish at once, so a unique probe proves the listener is live
        // before the test makes any change.
        String probe = "probe" + unique();
        long deadline = System.currentTimeMillis() + 10_000;
        // Each pass waits 200 ms and, if the probe has not come back, publishes it again.
        // Typically the first poll returns null, a probe is sent, and the next poll receives it.
        // Past 10 s the assertion fails with the channel name.
        while (!probe.equals(messages.poll(200, TimeUnit.MILLISECONDS))) {
            assertThat(System.currentTimeMillis()).as("subscribed to %s", channel).isLessThan(deadline);
            redisTemplate.convertAndSend(channel, probe);
        }
        // Because the probe may have been published several times, extra copies can still be
        // queued; clearing them leaves only the messages the test causes.
        messages.clear();
        return messages;
    }

    /** The next message (as JSON) that matches (10 s at most); the others stay for a later wait. */
    private JsonNode await(BlockingQueue<String> messages, Predicate<JsonNode> matching) throws Exception {
        List<String> others = new ArrayList<>();
        try {
            long deadline = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < deadline) {
                String message = messages.poll(200, TimeUnit.MILLISECONDS);
                // Text not starting with "{", such as a probe, is never handed to readTree, which
                // would throw on it.
                if (message != null && message.startsWith("{") && matching.test(json.readTree(message))) {
                    return json.readTree(message);
                }
                if (message != null) {
                    // Non-matching messages are kept aside, not dropped, because a later wait may
                    // be looking for them.
                    others.add(message);
                }
            }
            throw new AssertionError("no matching message");
        } finally {
            // The finally returns the kept messages to the queue after a match and also after a
            // timeout. They go behind anything that arrived meanwhile.
            messages.addAll(others);
        }
    }

    @Test
    void accountChangesArePublished() throws Exception {
        Fixture fixture = tenantWithUser();
        BlockingQueue<String> messages = subscribe(accountChannel);
        String username = "a" + unique();

        // The account is created over HTTP, and its id from result.accountId is used to recognise
        // its messages.
        long accountId = call(post(GLOBAL + "/accounts"), fixture.token, Map.of("username", username, "password", PASSWORD, "type", "OTHER"))
                .path("result").path("accountId").asLong();
        JsonNode created = await(messages, account -> account.path("accountId").asLong() == accountId);
        assertThat(created.path("username").asText()).isEqualTo(username);
        // The published account must not carry the password field.
        assertThat(created.has("password")).isFalse();

        call(patch(GLOBAL + "/accounts/" + accountId + "/lock"), fixture.token, null);
        // Locking the account publishes it again, now with status 0.
        assertThat(await(messages, account -> account.path("accountId").asLong() == accountId).path("status").asInt()).isZero();
    }

    @Test
    void orgChangesArePublished() throws Exception {
        Fixture fixture = tenantWithUser();
        BlockingQueue<String> messages = subscribe(orgChannel);

        OrgStruct org = companyOrg(fixture, false);

        // The org message nests the org under "org", next to a "type" field that says "save" here.
        JsonNode message = await(messages, saved -> saved.path("org").path("orgId").asLong() == org.getOrgId());
        assertThat(message.path("type").asText()).isEqualTo("save");
        assertThat(message.path("org").path("orgName").asText()).isEqualTo(org.getOrgName());
        assertThat(message.path("org").path("tenantId").asLong()).isEqualTo(fixture.tenant.getTenantId());
    }

    @Test
    void userChangesArePublished() throws Exception {
        Fixture fixture = tenantWithUser();
        BlockingQueue<String> messages = subscribe(userChannel);

        // One status change publishes two user messages: one carrying account and tenant, and one
        // carrying tenantId. The predicates tell them apart by those keys, so their arrival order
        // does not matter.
        userService.updateStatus(fixture.tenant.getTenantId(), fixture.user.getId(), 1);

        JsonNode saved = await(messages, user -> user.path("user").path("id").asLong() == fixture.user.getId() && user.has("account"));
        assertThat(saved.path("account").path("username").asText()).isEqualTo(fixture.username);
        assertThat(saved.path("tenant").path("tenantCode").asText()).isEqualTo(fixture.tenant.getTenantCode());
        JsonNode status = await(messages, user -> user.path("user").path("id").asLong() == fixture.user.getId() && user.has("tenantId"));
        assertThat(status.path("tenantId").asLong()).isEqualTo(fixture.tenant.getTenantId());
        assertThat(status.path("user").path("status").asInt()).isEqualTo(1);
    }
}
