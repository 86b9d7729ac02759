/*
 * Checks that a company can be traced through a tax number it no longer has. One test changes a
 * company's tax number and name through CompanyService, then reads the current company and its
 * audit revisions by the old number. The other test checks how an unknown or absent tax number is
 * answered.
 */
package com.calnelor.company;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.business.company.service.CompanyService;
import com.calnelor.entity.OrgStruct;
import com.calnelor.support.ApiTest;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CompanyHistoryTest extends ApiTest {

    private static final String HISTORIES = GLOBAL + "/company-histories";

    @Autowired
    private CompanyService companyService;

    @Test
    void companyIsFoundByAFormerTaxNumberWithItsRevisions() throws Exception {
        Fixture fixture = tenantWithUser();
        // companyOrg returns an org already tied to a company, and its tax number is saved as the
        // former one before the change.
        OrgStruct org = companyOrg(fixture, false);
        String formerTaxNum = org.getTaxNum();
        CompanyModel.Request.Save change = new CompanyModel.Request.Save();
        change.setCompanyId(org.getCompanyId());
        // The prefix plus unique() gives a tax number that is fresh for this run, and the new name
        // is derived from it.
        change.setTaxNum("92" + unique());
        change.setCompanyName("新公司" + change.getTaxNum());
        companyService.save(change, true);

        // Looking up the former number returns the company as it is now, with its new tax number
        // and name.
        JsonNode current = call(get(HISTORIES + "/" + formerTaxNum), fixture.token, null);
        assertThat(current.path("result").path("companyId").asLong()).isEqualTo(org.getCompanyId());
        assertThat(current.path("result").path("taxNum").asText()).isEqualTo(change.getTaxNum());
        assertThat(current.path("result").path("companyName").asText()).isEqualTo(change.getCompanyName());

        // The history for the former number holds two revisions, oldest first. The first is the
        // INSERT carrying the old number and the second is the UPDATE carrying the new one, both
        // for the same company id.
        JsonNode history = call(get(HISTORIES).param("taxNum", formerTaxNum), fixture.token, null).path("result");
        assertThat(history.path("totalElements").asLong()).isEqualTo(2);
        assertThat(history.path("content").path(0).path("revisionType").asText()).isEqualTo("INSERT");
        assertThat(history.path("content").path(0).path("taxNum").asText()).isEqualTo(formerTaxNum);
        assertThat(history.path("content").path(1).path("revisionType").asText()).isEqualTo("UPDATE");
        assertThat(history.path("content").path(1).path("taxNum").asText()).isEqualTo(change.getTaxNum());
        assertThat(history.path("content").path(1).path("companyId").asLong()).isEqualTo(org.getCompanyId());
    }

    @Test
    void unknownOrMissingTaxNumberFindsNothing() throws Exception {
        Fixture fixture = tenantWithUser();
        String unknown = "99" + unique();

        // An unknown number is not an error: the response has code "0" and a not-found message,
        // and the history page is empty.
        JsonNode current = call(get(HISTORIES + "/" + unknown), fixture.token, null);
        assertThat(current.path("code").asText()).isEqualTo("0");
        assertThat(current.path("message").asText()).isEqualTo("未找到相应的数据");
        JsonNode history = call(get(HISTORIES).param("taxNum", unknown), fixture.token, null);
        assertThat(history.path("result").path("totalElements").asLong()).isZero();
        // Leaving out the taxNum parameter is refused with 400 instead of listing every history.
        perform(get(HISTORIES), fixture.token, null).andExpect(status().isBadRequest());
    }
}
