package com.calnelor.company;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.business.tenant.service.OrgService;
import com.calnelor.entity.OrgStruct;
import com.calnelor.support.ApiTest;
import com.calnelor.tenant.security.core.domain.OrgType;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * ApiTest with the company orgs the company jobs start from.
 */
abstract class CompanyApiTest extends ApiTest {

    @Autowired
    protected OrgService orgService;

    /** An enabled company org with a unique tax number; with an application, the company waits for approval. */
    protected OrgStruct companyOrg(Fixture fixture, boolean withApplication) {
        String taxNum = "91" + unique();
        CompanyModel.Request.Save company = new CompanyModel.Request.Save();
        company.setCompanyName("公司" + taxNum);
        company.setTaxNum(taxNum);
        OrgModel.Request.Save org = new OrgModel.Request.Save();
        org.setTenantId(fixture.tenant.getTenantId());
        org.setOrgName(company.getCompanyName());
        org.setOrgType(OrgType.COMPANY);
        org.setStatus(1);
        org.setCompany(company);
        org.setWithApplication(withApplication);
        return orgService.create(org);
    }
}
