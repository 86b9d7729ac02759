package com.calnelor.outside;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.business.tenant.service.RoleService;
import com.calnelor.dao.CompanyApplyDao;
import com.calnelor.entity.CompanyApply;
import com.calnelor.event.listener.ActionTrailEventListener;
import com.calnelor.tenant.security.core.domain.OrgType;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

class ActionTrailTest extends OutsideTest {

    @Autowired
    private CompanyApplyDao companyApplyDao;
    @Autowired
    private ActionTrailEventListener actionTrailEventListener;
    @Autowired
    private RoleService roleService;
    @Autowired
    private ThreadPoolTaskExecutor threadPoolTaskExecutor;

    /** A company org waiting for its application, as OrgService saves it. */
    private CompanyApply apply(Fixture fixture) {
        String taxNum = "91" + unique();
        CompanyModel.Request.Save company = new CompanyModel.Request.Save();
        company.setCompanyName("公司" + taxNum);
        company.setTaxNum(taxNum);
        OrgModel.Request.Save org = new OrgModel.Request.Save();
        org.setTenantId(fixture.tenant.getTenantId());
        org.setOrgName(company.getCompanyName());
        org.setOrgType(OrgType.COMPANY);
        org.setCompany(company);
        org.setWithApplication(true);
        orgService.create(org);
        return companyApplyDao.findFirstByTenantIdAndTaxNumAndStatus(fixture.tenant.getTenantId(), taxNum, 0).orElseThrow();
    }

    /** Approves the application over HTTP (which saves its company and org) under a trace id of its own; answers that id. */
    private String approve(Fixture fixture, CompanyApply apply) throws Exception {
        String traceId = "trace" + unique();
        call(patch(GLOBAL + "/company-applications/" + apply.getId() + "/approve").param("reason", "ok")
                .header("X-Trace-Id", traceId).header("X-Forwarded-For", "10.0.0.7"), fixture.token, null);
        return traceId;
    }

    /** Waits (10 s at most) until the executor of the audit listener has run every task handed to it. */
    private void awaitIdle() throws InterruptedException {
        ThreadPoolExecutor executor = threadPoolTaskExecutor.getThreadPoolExecutor();
        long deadline = System.currentTimeMillis() + 10_000;
        while (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) {
            assertThat(System.currentTimeMillis()).as("audit tasks done").isLessThan(deadline);
            Thread.sleep(100);
        }
    }

    private JsonNode body(JsonNode action) {
        try {
            return json.readTree(action.path("requestBody").asText());
        } catch (Exception e) {
            return json.nullNode();
        }
    }

    @Test
    void savesSendAuditEventsWithTheirTenantAndTheRequestsMdc() throws Exception {
        Fixture fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        JsonNode tenant = awaitSent("actions", action -> body(action).has("tenantCode") && !body(action).has("orgId")
                && body(action).path("tenantId").asLong() == tenantId).get(0);
        assertThat(tenant.path("tenantId").asLong()).isEqualTo(tenantId);
        RoleModel.Request.Create role = new RoleModel.Request.Create();
        role.setTenantId(tenantId);
        role.setRoleCode("r" + unique());
        role.setRoleName("角色" + role.getRoleCode());
        long roleId = roleService.create(role).getId();
        roleService.bindUsers(roleId, List.of(fixture.user.getId()), false);
        JsonNode roleUser = awaitSent("actions", action -> body(action).path("roleId").asLong() == roleId
                && body(action).path("userId").asLong() == fixture.user.getId()).get(0);
        assertThat(roleUser.path("tenantId").asLong()).isEqualTo(tenantId);

        CompanyApply apply = apply(fixture);
        String traceId = approve(fixture, apply);

        String path = GLOBAL + "/company-applications/" + apply.getId() + "/approve";
        List<JsonNode> org = awaitSent("actions", action -> traceId.equals(action.path("eventId").asText())
                && body(action).path("orgId").asLong() == apply.getOrgId());
        assertThat(org.get(0).path("tenantId").asLong()).isEqualTo(tenantId);
        assertThat(org.get(0).path("eventType").asText()).isEqualTo("UPDATE");
        assertThat(org.get(0).path("httpMethod").asText()).isEqualTo("PATCH");
        assertThat(org.get(0).path("path").asText()).isEqualTo(path);
        assertThat(org.get(0).path("uri").asText()).isEqualTo("http://localhost" + path);
        assertThat(org.get(0).path("host").asText()).isEqualTo("10.0.0.7");
        assertThat(org.get(0).path("username").asText()).isEqualTo(fixture.username);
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
        Object listener = AopTestUtils.getTargetObject(actionTrailEventListener);
        String offTraceId;
        ReflectionTestUtils.setField(listener, "isPaas", false);
        try {
            offTraceId = approve(fixture, first);
            awaitIdle();
        } finally {
            ReflectionTestUtils.setField(listener, "isPaas", true);
        }
        String onTraceId = approve(fixture, second);

        awaitSent("actions", action -> onTraceId.equals(action.path("eventId").asText()));
        assertThat(sent("actions")).noneMatch(action -> offTraceId.equals(action.path("eventId").asText()));
    }
}
