/*
 * Drives the company-application endpoints end to end and then checks the stored rows. Each test
 * builds a tenant with a user and one or more pending applications. It then calls the approve or
 * decline endpoints, singly or in a batch. Finally it verifies the application status, the state
 * of the application's org, and whether a company now exists for the tax number.
 */
package com.calnelor.company;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;

import com.calnelor.dao.CompanyApplyDao;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.TenantCompanyRelDao;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyApply;
import com.calnelor.entity.OrgStruct;
import com.calnelor.support.ApiTest;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CompanyApplyTest extends ApiTest {

    private static final String APPLICATIONS = GLOBAL + "/company-applications";

    @Autowired
    private CompanyApplyDao companyApplyDao;
    @Autowired
    private CompanyDao companyDao;
    @Autowired
    private TenantCompanyRelDao tenantCompanyRelDao;

    @Test
    void approvedApplicationMakesTheCompanyOfTheOrg() throws Exception {
        Fixture fixture = tenantWithUser();
        CompanyApply apply = apply(fixture);
        // A fresh application's org has no company and status and audit status 0, and the checks
        // after approval compare against this starting state.
        OrgStruct waiting = orgStructDao.findById(apply.getOrgId()).orElseThrow();
        assertThat(waiting.getCompanyId()).isNull();
        assertThat(waiting.getStatus()).isZero();
        assertThat(waiting.getAuditStatus()).isZero();

        // The total of 1 relies on the fixture's tenant holding no application other than this
        // one.
        JsonNode page = call(get(APPLICATIONS).param("tenantId", fixture.tenant.getTenantId().toString()), fixture.token, null);
        assertThat(page.path("result").path("totalElements").asLong()).isEqualTo(1);
        assertThat(page.path("result").path("content").path(0).path("taxNum").asText()).isEqualTo(apply.getTaxNum());
        JsonNode info = call(get(APPLICATIONS + "/" + apply.getId()), fixture.token, null);
        assertThat(info.path("result").path("orgId").asLong()).isEqualTo(apply.getOrgId());

        // The approve endpoint takes its reason as a request parameter and not as a body.
        JsonNode approved = call(patch(APPLICATIONS + "/" + apply.getId() + "/approve").param("reason", "资料齐全"), fixture.token, null);
        assertThat(approved.path("result").asText()).isEqualTo("审核通过成功");

        // Approval sets the application to status 1 and stores the reason.
        CompanyApply stored = companyApplyDao.findById(apply.getId()).orElseThrow();
        assertThat(stored.getStatus()).isEqualTo(1);
        assertThat(stored.getReason()).isEqualTo("资料齐全");
        // The newest company by id for this tax number is the one checked: it carries the
        // application's name, is hosted by the tenant, is active and is linked to the tenant.
        Company company = companyDao.findFirstByTaxNumOrderByCompanyIdDesc(apply.getTaxNum()).orElseThrow();
        assertThat(company.getCompanyName()).isEqualTo(apply.getCompanyName());
        assertThat(company.getHostTenantId()).isEqualTo(fixture.tenant.getTenantId());
        assertThat(company.getStatus()).isEqualTo(1);
        assertThat(tenantCompanyRelDao.existsByTenantIdAndCompanyId(fixture.tenant.getTenantId(), company.getCompanyId())).isTrue();
        // The org now points at the new company and has status and audit status 1, and it can also
        // be found by tenant and tax number.
        OrgStruct org = orgStructDao.findById(apply.getOrgId()).orElseThrow();
        assertThat(org.getCompanyId()).isEqualTo(company.getCompanyId());
        assertThat(org.getStatus()).isEqualTo(1);
        assertThat(org.getAuditStatus()).isEqualTo(1);
        assertThat(orgStructDao.findByTenantIdAndTaxNum(fixture.tenant.getTenantId(), apply.getTaxNum())).isPresent();
    }

    @Test
    void declinedApplicationLeavesTheOrgWithoutCompany() throws Exception {
        Fixture fixture = tenantWithUser();
        CompanyApply apply = apply(fixture);

        JsonNode declined = call(patch(APPLICATIONS + "/" + apply.getId() + "/decline").param("reason", "税号有误"), fixture.token, null);
        assertThat(declined.path("result").asText()).isEqualTo("审核驳回成功");

        // Declining sets status 2 on the application and audit status 2 on the org. The org's own
        // status stays 0, it gets no company, and no company exists for the tax number.
        CompanyApply stored = companyApplyDao.findById(apply.getId()).orElseThrow();
        assertThat(stored.getStatus()).isEqualTo(2);
        assertThat(stored.getReason()).isEqualTo("税号有误");
        OrgStruct org = orgStructDao.findById(apply.getOrgId()).orElseThrow();
        assertThat(org.getAuditStatus()).isEqualTo(2);
        assertThat(org.getStatus()).isZero();
        assertThat(org.getCompanyId()).isNull();
        assertThat(companyDao.findFirstByTaxNumOrderByCompanyIdDesc(apply.getTaxNum())).isEmpty();
    }

    @Test
    void batchProcessesEachApplicationAndReportsFailures() throws Exception {
        Fixture fixture = tenantWithUser();
        CompanyApply first = apply(fixture);
        CompanyApply second = apply(fixture);
        // The test expects no application to exist with id Long.MAX_VALUE.
        long unknown = Long.MAX_VALUE;

        // A batch is not all-or-nothing: each id is handled on its own. Successes go to
        // successIds, and each failure goes into failures under its id as a string key, with its
        // message.
        JsonNode approved = call(patch(APPLICATIONS + "/approve"), fixture.token,
                Map.of("applicationIds", List.of(first.getId(), unknown), "reason", "批量通过"));
        assertThat(approved.path("result").path("successIds")).extracting(JsonNode::asLong).containsExactly(first.getId());
        assertThat(approved.path("result").path("failures").path(Long.toString(unknown)).asText()).isEqualTo("未找到公司申请(id:" + unknown + ")");

        // The second batch includes first, which the batch above already approved. So only second
        // is declined and first is reported as already processed, which means the order of the two
        // batches matters.
        JsonNode declined = call(patch(APPLICATIONS + "/decline"), fixture.token,
                Map.of("applicationIds", List.of(first.getId(), second.getId()), "reason", "批量驳回"));
        assertThat(declined.path("result").path("successIds")).extracting(JsonNode::asLong).containsExactly(second.getId());
        assertThat(declined.path("result").path("failures").path(first.getId().toString()).asText()).isEqualTo("公司申请(id:" + first.getId() + ")已处理");

        // The final state shows the failed entries changed nothing: first stays approved with its
        // company, and second is declined with its org at audit status 2.
        assertThat(companyApplyDao.findById(first.getId()).orElseThrow().getStatus()).isEqualTo(1);
        assertThat(companyApplyDao.findById(second.getId()).orElseThrow().getStatus()).isEqualTo(2);
        assertThat(companyDao.findFirstByTaxNumOrderByCompanyIdDesc(first.getTaxNum())).isPresent();
        assertThat(orgStructDao.findById(second.getOrgId()).orElseThrow().getAuditStatus()).isEqualTo(2);
    }

    @Test
    void unknownOrProcessedApplicationsAreRefused() throws Exception {
        Fixture fixture = tenantWithUser();
        CompanyApply apply = apply(fixture);
        // Declining the application here means both the approve and decline calls below meet an
        // application that is already processed.
        call(patch(APPLICATIONS + "/" + apply.getId() + "/decline"), fixture.token, null);

        // Id 0 is refused by validation before any lookup, and the message begins with the
        // method-and-parameter path info.applicationId.
        assertThat(refusal(get(APPLICATIONS + "/0"), fixture.token, null)).startsWith("info.applicationId: ");
        // An id that passes validation but matches nothing is refused by the lookup, with a
        // not-found message naming the id.
        assertThat(refusal(get(APPLICATIONS + "/" + Long.MAX_VALUE), fixture.token, null))
                .isEqualTo("未找到公司申请(id:" + Long.MAX_VALUE + ")");
        assertThat(refusal(patch(APPLICATIONS + "/" + apply.getId() + "/approve"), fixture.token, null))
                .isEqualTo("公司申请(id:" + apply.getId() + ")已处理");
        assertThat(refusal(patch(APPLICATIONS + "/" + apply.getId() + "/decline"), fixture.token, null))
                .isEqualTo("公司申请(id:" + apply.getId() + ")已处理");
        // None of the refused calls created a company for the tax number.
        assertThat(companyDao.findFirstByTaxNumOrderByCompanyIdDesc(apply.getTaxNum())).isEmpty();
    }
}
