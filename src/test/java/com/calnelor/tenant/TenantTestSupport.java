/*
 * Builds tenant-test fixtures by filling service request models and saving them through
 * ResourceService, the resource set service, ServicePackageService and the org service, so the
 * services' own rules run on every fixture. Each builder stamps its code and its name with
 * separate unique() calls, sets status 1 and returns the saved entity. Builders compose:
 * resourcesetWithResource makes an app, a resource in that app and a set holding the resource, and
 * that set's id can then go to servicePackage. awaitFixtureUser is the one reader, polling
 * OrgUserRelDao after an org() call until the fixture user shows up.
 */
package com.calnelor.tenant;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.ResourceModel;
import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.business.resource.service.ResourceService;
import com.calnelor.business.resource.service.ServicePackageService;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.entity.App;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ServicePackage;
import com.calnelor.support.ApiTest;
import com.calnelor.tenant.security.core.domain.OrgType;

import java.time.Duration;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fixtures of the tenant, org, role and resource tests: resources, resource sets of apps, service
 * packages, companies and orgs, each with unique codes.
 */
abstract class TenantTestSupport extends ApiTest {

    /**
     * These sit beside the beans ApiTest provides. The two services save resources and packages,
     * and the DAO is used only by awaitFixtureUser.
     */
    @Autowired
    protected ResourceService resourceService;
    @Autowired
    protected ServicePackageService servicePackageService;
    @Autowired
    protected OrgUserRelDao orgUserRelDao;

    /** Waits until the org holds the fixture's user, which a new org inherits from the tenant's root org. */
    protected void awaitFixtureUser(Fixture fixture, OrgStruct org) throws InterruptedException {
        // Re-reads the org's user ids on every try and stops once the fixture user's id is among
        // them. What happens when ten seconds pass is left to await.
        await(() -> orgUserRelDao.findUserIdByTenantIdAndOrgId(fixture.tenant.getTenantId(), org.getOrgId()),
                ids -> ids.contains(fixture.user.getId()), Duration.ofSeconds(10));
    }

    protected Resource resource(Long appId) {
        ResourceModel.Request.Save save = new ResourceModel.Request.Save();
        save.setAppId(appId);
        save.setResourceCode("r" + unique());
        save.setResourceName("资源" + unique());
        save.setStatus(1);
        return resourceService.save(save);
    }

    /** An enabled resource set of the app, holding the resources. */
    protected Resourceset resourcesetOf(Long appId, Long... resourceIds) {
        ResourcesetModel.Request.BindResources bind = new ResourcesetModel.Request.BindResources();
        // List.of throws NullPointerException on a null id before the service is reached, and
        // passing no ids sends an empty binding.
        bind.setResourceIds(List.of(resourceIds));
        ResourcesetModel.Request.Create create = new ResourcesetModel.Request.Create();
        create.setAppId(appId);
        create.setResourcesetCode("rs" + unique());
        create.setResourcesetName("功能集" + unique());
        create.setStatus(1);
        create.setBindResources(bind);
        return resourcesetService.create(create);
    }

    /** An enabled resource set of a new app, holding one new resource. */
    protected Resourceset resourcesetWithResource() {
        App app = app();
        // The resource is made in the set's own app, so the set binds a resource of the same app.
        return resourcesetOf(app.getAppId(), resource(app.getAppId()).getResourceId());
    }

    /** An enabled service package binding the resource sets. */
    protected ServicePackage servicePackage(Long... resourcesetIds) {
        ServicePackageModel.Request.BindResourceSets bind = new ServicePackageModel.Request.BindResourceSets();
        bind.setResourcesetIds(List.of(resourcesetIds));
        ServicePackageModel.Request.Save save = new ServicePackageModel.Request.Save();
        // Every package gets a fresh app of its own, whatever the apps of the resource sets it
        // binds.
        save.setAppId(app().getAppId());
        save.setServicePackageCode("sp" + unique());
        save.setServicePackageName("服务包" + unique());
        save.setStatus(1);
        save.setBindResourceSets(bind);
        return servicePackageService.create(save);
    }

    /**
     * Static because it needs no injected bean. It only builds the request, which org() attaches
     * to COMPANY orgs.
     */
    protected static CompanyModel.Request.Save company() {
        CompanyModel.Request.Save company = new CompanyModel.Request.Save();
        company.setCompanyName("公司" + unique());
        company.setCompanyCode("co" + unique());
        company.setTaxNum("91" + unique());
        return company;
    }

    /** An enabled org of the tenant under the parent (the tenant's root when null). */
    protected OrgStruct org(long tenantId, Long parentId, OrgType type) {
        OrgModel.Request.Save save = new OrgModel.Request.Save();
        save.setTenantId(tenantId);
        save.setParentId(parentId);
        save.setOrgType(type);
        save.setOrgCode("o" + unique());
        save.setOrgName("组织" + unique());
        save.setStatus(1);
        // Only a COMPANY org carries company details; GROUP and the other types are sent without
        // them.
        if (type == OrgType.COMPANY) {
            save.setCompany(company());
        }
        return orgService.create(save);
    }
}
