/*
 * Checks the audit actions sent under "actions". Saving a tenant and binding a role to a user each
 * produce an action carrying that tenant. Approving an application over HTTP produces an UPDATE of
 * its org and an INSERT of its company, and both carry the request's trace id as eventId along
 * with the method, path, URI, forwarded host and username. The second test sets the listener's
 * isPaas field to false by reflection, approves once, lets the listener's executor drain, and then
 * sets the field back to true.
 */
package com.calnelor.outside;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;

import com.calnelor.business.tenant.service.RoleService;
import com.calnelor.entity.CompanyApply;
import com.calnelor.event.listener.ActionTrailEventListener;
import com.calnelor.excel.ExcelTest;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

class ActionTrailTest extends ExcelTest {

    @Autowired
    private ActionTrailEventListener actionTrailEventListener;
    @Autowired
    private RoleService roleService;
    @Autowired
    private ThreadPoolTaskExecutor threadPoolTaskExecutor;

    /** Approves the application over HTTP (which saves its company and org) under a trace id of its own; answers that id. */
    private String approve(Fixture fixture, CompanyApply apply) throws Exception {
        // A unique trace id per call lets the tests pick out this approval's actions, which they
        // match by eventId, from the actions of every other test.
        String traceId = "trace" + unique();
        // The X-Forwarded-For value is the one the test later expects as the action's host.
        call(patch(GLOBAL + "/company-applications/" + apply.getId() + "/approve").param("reason", "ok")
                .header("X-Trace-Id", traceId).header("X-Forwarded-For", "10.0.0.7"), fixture.token, null);
        return traceId;
    }

    /** Waits (10 s at most) until the executor of the audit listener has run every task handed to it. */
    private void awaitIdle() throws InterruptedException {
        // Both conditions are needed: a zero active count alone would also hold while a task is
        // still waiting in the queue.
        await(threadPoolTaskExecutor::getThreadPoolExecutor, executor -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty(),
                Duration.ofSeconds(10));
    }

    /**
     * The body arrives as JSON text inside the action's requestBody, so it is parsed a second time
     * here.
     */
    private JsonNode body(JsonNode action) {
        try {
            return json.readTree(action.path("requestBody").asText());
        } catch (Exception e) {
            // On unparsable or missing text this returns a null node. Its has() is false and its
            // path() lookups give 0 or "", so the predicates simply do not match instead of
            // throwing.
            return json.nullNode();
        }
    }

    @Test
    void savesSendAuditEventsWithTheirTenantAndTheRequestsMdc() throws Exception {
        Fixture fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        // The tenant's own action is picked as the one whose body has tenantCode, has no orgId,
        // and names this tenant.
        JsonNode tenant = awaitSent("actions", action -> body(action).has("tenantCode") && !body(action).has("orgId")
                && body(action).path("tenantId").asLong() == tenantId).get(0);
        assertThat(tenant.path("tenantId").asLong()).isEqualTo(tenantId);
        long roleId = roleService.create(roleCreate(tenantId)).getId();
        roleService.bindUsers(roleId, List.of(fixture.user.getId()), false);
        // The role-user action is found by the roleId and userId in its body; the check that
        // follows shows it was stamped with the tenant too.
        JsonNode roleUser = awaitSent("actions", action -> body(action).path("roleId").asLong() == roleId
                && body(action).path("userId").asLong() == fixture.user.getId()).get(0);
        assertThat(roleUser.path("tenantId").asLong()).isEqualTo(tenantId);

        CompanyApply apply = apply(fixture);
        String traceId = approve(fixture, apply);

        String path = GLOBAL + "/company-applications/" + apply.getId() + "/approve";
        // Matching on eventId shows the trace id set on the request reached this action, and
        // matching on orgId picks the org save out of the approval's actions.
        List<JsonNode> org = awaitSent("actions", action -> traceId.equals(action.path("eventId").asText())
                && body(action).path("orgId").asLong() == apply.getOrgId());
        assertThat(org.get(0).path("tenantId").asLong()).isEqualTo(tenantId);
        assertThat(org.get(0).path("eventType").asText()).isEqualTo("UPDATE");
        assertThat(org.get(0).path("httpMethod").asText()).isEqualTo("PATCH");
        assertThat(org.get(0).path("path").asText()).isEqualTo(path);
        // MockMvc serves requests on localhost by default, so the URI is that host plus the
        // request path.
        assertThat(org.get(0).path("uri").asText()).isEqualTo("http://localhost" + path);
        // The host is the X-Forwarded-For value sent by approve, not the mock request's own remote
        // address.
        assertThat(org.get(0).path("host").asText()).isEqualTo("10.0.0.7");
        assertThat(org.get(0).path("username").asText()).isEqualTo(fixture.username);
        // The company action is the one of this approval whose body has the application's tax
        // number and a companyId key.
        List<JsonNode> company = awaitSent("actions", action -> traceId.equals(action.path("eventId").asText())
                && apply.getTaxNum().equals(body(action).path("taxNum").asText()) && body(action).has("companyId"));
        assertThat(company.get(0).path("eventType").asText()).isEqualTo("INSERT");
        assertThat(company.get(0).path("tenantId").asLong()).isEqualTo(tenantId);
        assertThat(company.get(0).path("path").asText()).isEqualTo(path);
    }

    @Test
    void nothingIsSentWhenNotPaas() throws Exception {
        Fixture fixture = tenantWithUser();
        CompanyApply first = apply(fixture);
        CompanyApply second = apply(fixture);
        // actionTrailEventListener may be a Spring proxy; getTargetObject returns the bean behind
        // it, so that setField changes the listener's own isPaas field.
        Object listener = AopTestUtils.getTargetObject(actionTrailEventListener);
        String offTraceId;
        ReflectionTestUtils.setField(listener, "isPaas", false);
        try {
            offTraceId = approve(fixture, first);
            // Draining the executor before the flag is restored keeps any asynchronous handling of
            // the first approval running while isPaas is still false.
            awaitIdle();
        } finally {
            ReflectionTestUtils.setField(listener, "isPaas", true);
        }
        String onTraceId = approve(fixture, second);

        // Waiting for the second approval's action first gives the first approval time to have
        // sent anything, so the noneMatch check that follows means something.
        awaitSent("actions", action -> onTraceId.equals(action.path("eventId").asText()));
        assertThat(sent("actions")).noneMatch(action -> offTraceId.equals(action.path("eventId").asText()));
    }
}
