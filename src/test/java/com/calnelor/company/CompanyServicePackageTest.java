/*
 * Exercises the endpoints that bind service packages to a tenant's companies. Packages are made
 * through ServicePackageService or by the bind-with-resourcesets endpoint. They are bound per
 * company, by tax number, or to several companies at once, and are then disabled, unbound and
 * shown in a company detail. Bindings are always read back from CompanyServiceRelDao by tenant and
 * company. The last test covers the refusals for an ambiguous code, another tenant's company, a
 * missing company id and an unknown binding.
 */
package com.calnelor.company;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.business.resource.service.ServicePackageService;
import com.calnelor.dao.CompanyServiceRelDao;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ServicePackage;
import com.calnelor.support.ApiTest;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CompanyServicePackageTest extends ApiTest {

    private static final String PACKAGES = GLOBAL + "/companies/packages";

    @Autowired
    private ServicePackageService servicePackageService;
    @Autowired
    private CompanyServiceRelDao companyServiceRelDao;

    /**
     * Creates an active package with a fresh code so that tests never share packages.
     */
    private ServicePackage servicePackage() {
        return servicePackage("sp" + unique());
    }

    /**
     * Taking the code as an argument lets a test create a second package with a code already in
     * use.
     */
    private ServicePackage servicePackage(String code) {
        ServicePackageModel.Request.Save save = new ServicePackageModel.Request.Save();
        save.setServicePackageCode(code);
        save.setServicePackageName("服务包" + save.getServicePackageCode());
        save.setStatus(1);
        return servicePackageService.create(save);
    }

    /**
     * Returns all bindings of one company within the fixture's tenant, and the tests compare these
     * stored rows rather than the responses.
     */
    private List<CompanyServiceRel> rels(Fixture fixture, OrgStruct org) {
        return companyServiceRelDao.findByTenantIdAndCompanyId(fixture.tenant.getTenantId(), org.getCompanyId());
    }

    /**
     * Builds the tenant- and company-scoped packages path that the detail, per-package status and
     * delete-all calls use.
     */
    private String tenantCompany(Fixture fixture, OrgStruct org) {
        return GLOBAL + "/tenants/" + fixture.tenant.getTenantId() + "/companies/" + org.getCompanyId() + "/packages";
    }

    @Test
    void packageMadeFromResourcesetsIsBoundAndShownInTheCompanyDetail() throws Exception {
        Fixture fixture = tenantWithUser();
        OrgStruct org = companyOrg(fixture, false);
        Resourceset resourceset = resourceset();
        String code = "sp" + unique();
        // One bind entry names a new package code and name and the resourcesets it should hold,
        // and the endpoint takes a list of such entries.
        Map<String, Object> bind = Map.of("tenantId", fixture.tenant.getTenantId(), "companyId", org.getCompanyId(),
                "servicePackageCode", code, "servicePackageName", "服务包" + code, "resourcesetIds", List.of(resourceset.getResourcesetId()));

        assertThat(call(post(PACKAGES + "/resourcesets"), fixture.token, List.of(bind)).path("result").asText()).isEqualTo("绑定成功");
        // Posting the same entry again must not add a second binding, and the exact one-row check
        // below depends on that.
        call(post(PACKAGES + "/resourcesets"), fixture.token, List.of(bind));

        // The bind call created the package active and gave the company one active binding to it.
        ServicePackage created = servicePackageService.findByServicePackageCode(code).orElseThrow();
        assertThat(created.getStatus()).isEqualTo(1);
        assertThat(rels(fixture, org)).extracting(CompanyServiceRel::getServicePackageId, CompanyServiceRel::getStatus)
                .containsExactly(tuple(created.getServicePackageId(), 1));

        // The detail combines the company and tenant names with each bound package and that
        // package's resourcesets.
        JsonNode detail = call(get(tenantCompany(fixture, org)), fixture.token, null).path("result");
        assertThat(detail.path("companyName").asText()).isEqualTo(org.getCompanyName());
        assertThat(detail.path("tenantName").asText()).isEqualTo(fixture.tenant.getTenantName());
        assertThat(detail.path("packages")).hasSize(1);
        assertThat(detail.path("packages").path(0).path("servicePackageCode").asText()).isEqualTo(code);
        assertThat(detail.path("packages").path(0).path("resourcesets").path(0).path("resourcesetId").asLong())
                .isEqualTo(resourceset.getResourcesetId());
    }

    @Test
    void packagesAreBoundByTaxNumberAndByCompanyIds() throws Exception {
        Fixture fixture = tenantWithUser();
        OrgStruct first = companyOrg(fixture, false);
        OrgStruct second = companyOrg(fixture, false);
        ServicePackage one = servicePackage();
        ServicePackage two = servicePackage();

        // Binding by tax number resolves the company inside the tenant named in the path, and it
        // binds only that company.
        call(post(GLOBAL + "/tenants/" + fixture.tenant.getTenantId() + "/companies/packages"), fixture.token,
                Map.of("taxNum", first.getTaxNum(), "packageIds", List.of(one.getServicePackageId())));
        assertThat(rels(fixture, first)).extracting(CompanyServiceRel::getServicePackageId).containsExactly(one.getServicePackageId());

        // Giving both companyId and companyIds binds both companies. First already holds package
        // one, so the exact any-order check shows it was not bound a second time.
        call(post(PACKAGES), fixture.token, Map.of("tenantId", fixture.tenant.getTenantId(), "companyId", first.getCompanyId(),
                "companyIds", List.of(second.getCompanyId()), "packageIds", List.of(one.getServicePackageId(), two.getServicePackageId())));
        assertThat(rels(fixture, first)).extracting(CompanyServiceRel::getServicePackageId)
                .containsExactlyInAnyOrder(one.getServicePackageId(), two.getServicePackageId());
        assertThat(rels(fixture, second)).extracting(CompanyServiceRel::getServicePackageId)
                .containsExactlyInAnyOrder(one.getServicePackageId(), two.getServicePackageId());
    }

    @Test
    void statusIsChangedAndBindingsAreDeleted() throws Exception {
        Fixture fixture = tenantWithUser();
        OrgStruct org = companyOrg(fixture, false);
        ServicePackage one = servicePackage();
        ServicePackage two = servicePackage();
        call(post(PACKAGES), fixture.token, Map.of("tenantId", fixture.tenant.getTenantId(), "companyId", org.getCompanyId(),
                "packageIds", List.of(one.getServicePackageId(), two.getServicePackageId())));

        // Only the listed package is disabled and given the reason, while the other keeps status 1
        // and no reason.
        call(patch(tenantCompany(fixture, org) + "/status"), fixture.token,
                Map.of("servicePackageIds", List.of(one.getServicePackageId()), "status", 0, "operateReason", "停用一个"));
        assertThat(rels(fixture, org)).extracting(CompanyServiceRel::getServicePackageId, CompanyServiceRel::getStatus, CompanyServiceRel::getOperateReason)
                .containsExactlyInAnyOrder(tuple(one.getServicePackageId(), 0, "停用一个"), tuple(two.getServicePackageId(), 1, null));

        // Without servicePackageIds the change covers every binding of the company and overwrites
        // the earlier reason as well.
        call(patch(PACKAGES + "/status"), fixture.token, Map.of("tenantId", fixture.tenant.getTenantId(), "companyId", org.getCompanyId(),
                "status", 0, "operateReason", "全部停用"));
        assertThat(rels(fixture, org)).extracting(CompanyServiceRel::getStatus, CompanyServiceRel::getOperateReason)
                .containsOnly(tuple(0, "全部停用"));

        CompanyServiceRel first = rels(fixture, org).get(0);
        // Deleting by binding id removes just that row, which leaves one binding.
        assertThat(call(delete(PACKAGES + "/" + first.getId()), fixture.token, null).path("result").asText()).isEqualTo("解绑成功");
        assertThat(companyServiceRelDao.findById(first.getId())).isEmpty();
        assertThat(rels(fixture, org)).hasSize(1);

        // Deleting on the company path removes all of that company's remaining bindings.
        call(delete(tenantCompany(fixture, org)), fixture.token, null);
        assertThat(rels(fixture, org)).isEmpty();
    }

    @Test
    void badCompaniesAndBindingsAreRefused() throws Exception {
        Fixture fixture = tenantWithUser();
        OrgStruct org = companyOrg(fixture, false);
        Fixture other = tenantWithUser();
        OrgStruct otherOrg = companyOrg(other, false);
        ServicePackage one = servicePackage();
        // A second package with the same code makes that code ambiguous for the bind-by-code
        // endpoint.
        servicePackage(one.getServicePackageCode());
        Long tenantId = fixture.tenant.getTenantId();

        // The ambiguous code is refused with a message naming it, and nothing is bound.
        assertThat(refusal(post(PACKAGES + "/resourcesets"), fixture.token, List.of(Map.of("tenantId", tenantId,
                "companyId", org.getCompanyId(), "servicePackageCode", one.getServicePackageCode()))))
                .isEqualTo("【" + one.getServicePackageCode() + "】产品服务包数据存在不唯一记录");
        assertThat(rels(fixture, org)).isEmpty();

        // A tax number belonging to the other tenant's company is not found under this tenant, so
        // one tenant's request can't bind another tenant's company.
        assertThat(refusal(post(GLOBAL + "/tenants/" + tenantId + "/companies/packages"), fixture.token,
                Map.of("taxNum", otherOrg.getTaxNum(), "packageIds", List.of(one.getServicePackageId()))))
                .isEqualTo("租户(" + tenantId + ")下未找到税号为(" + otherOrg.getTaxNum() + ")的公司");
        // A bind request without any company id is refused before anything is stored.
        assertThat(refusal(post(PACKAGES), fixture.token, Map.of("tenantId", tenantId, "packageIds", List.of(one.getServicePackageId()))))
                .isEqualTo("公司id不能为空");
        // Reading the other tenant's company under this tenant is refused as an org that can't be
        // found.
        assertThat(refusal(get(GLOBAL + "/tenants/" + tenantId + "/companies/" + otherOrg.getCompanyId() + "/packages"), fixture.token, null))
                .isEqualTo("找不到对应的组织信息");
        assertThat(refusal(delete(PACKAGES + "/" + Long.MAX_VALUE), fixture.token, null))
                .isEqualTo("未找到公司服务包(id:" + Long.MAX_VALUE + ")");
        // The other tenant's company gained no bindings from the refused calls.
        assertThat(companyServiceRelDao.findByTenantIdAndCompanyId(tenantId, otherOrg.getCompanyId())).isEmpty();
    }
}
