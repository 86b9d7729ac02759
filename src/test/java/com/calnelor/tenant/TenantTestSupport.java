package com.calnelor.tenant;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.ResourceModel;
import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.api.model.TenantModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.resource.service.ResourceService;
import com.calnelor.business.resource.service.ResourcesetService;
import com.calnelor.business.resource.service.ServicePackageService;
import com.calnelor.business.tenant.service.OrgService;
import com.calnelor.business.tenant.service.UserService;
import com.calnelor.dao.AppDao;
import com.calnelor.domain.account.AccountType;
import com.calnelor.entity.App;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.User;
import com.calnelor.support.ApiTest;
import com.calnelor.tenant.security.core.domain.OrgType;

import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fixtures of the tenant, org, role and resource tests: apps, resources, resource sets, service
 * packages, companies, orgs and more users, each with unique codes.
 */
abstract class TenantTestSupport extends ApiTest {

    @Autowired
    protected OrgService orgService;
    @Autowired
    protected AppDao appDao;
    @Autowired
    protected ResourceService resourceService;
    @Autowired
    protected ResourcesetService resourcesetService;
    @Autowired
    protected ServicePackageService servicePackageService;
    @Autowired
    protected UserService userService;

    protected App app() {
        App app = new App();
        app.setAppName("应用" + unique());
        app.setStatus(1);
        return appDao.saveAndFlush(app);
    }

    protected Resource resource(Long appId) {
        ResourceModel.Request.Save save = new ResourceModel.Request.Save();
        save.setAppId(appId);
        save.setResourceCode("r" + unique());
        save.setResourceName("资源" + unique());
        save.setStatus(1);
        return resourceService.save(save);
    }

    /** An enabled resource set of a new app, holding one new resource. */
    protected Resourceset resourceset() {
        App app = app();
        Resource resource = resource(app.getAppId());
        ResourcesetModel.Request.BindResources bind = new ResourcesetModel.Request.BindResources();
        bind.setResourceIds(List.of(resource.getResourceId()));
        ResourcesetModel.Request.Create create = new ResourcesetModel.Request.Create();
        create.setAppId(app.getAppId());
        create.setResourcesetCode("rs" + unique());
        create.setResourcesetName("功能集" + unique());
        create.setStatus(1);
        create.setBindResources(bind);
        return resourcesetService.create(create);
    }

    /** An enabled service package binding the resource sets. */
    protected ServicePackage servicePackage(Long... resourcesetIds) {
        ServicePackageModel.Request.BindResourceSets bind = new ServicePackageModel.Request.BindResourceSets();
        bind.setResourcesetIds(List.of(resourcesetIds));
        ServicePackageModel.Request.Save save = new ServicePackageModel.Request.Save();
        save.setAppId(app().getAppId());
        save.setServicePackageCode("sp" + unique());
        save.setServicePackageName("服务包" + unique());
        save.setStatus(1);
        save.setBindResourceSets(bind);
        return servicePackageService.create(save);
    }

    protected static CompanyModel.Request.Save company() {
        CompanyModel.Request.Save company = new CompanyModel.Request.Save();
        company.setCompanyName("公司" + unique());
        company.setCompanyCode("co" + unique());
        company.setTaxNum("91" + unique());
        return company;
    }

    /** A tenant creation with its first user (password PASSWORD), unique codes. */
    protected static TenantModel.Request.Create tenantCreate() {
        String suffix = unique();
        AccountModel.Request.Create account = new AccountModel.Request.Create();
        account.setUsername("u" + suffix);
        account.setPassword(PASSWORD);
        account.setType(AccountType.OTHER);
        UserModel.Request.Create user = new UserModel.Request.Create();
        user.setUserName("用户" + suffix);
        user.setUserCode("c" + suffix);
        user.setStatus(1);
        user.setAccount(account);
        TenantModel.Request.Create create = new TenantModel.Request.Create();
        create.setTenantCode("t" + suffix);
        create.setTenantName("租户" + suffix);
        create.setUser(user);
        return create;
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
        if (type == OrgType.COMPANY) {
            save.setCompany(company());
        }
        return orgService.create(save);
    }

    /** Another user of the tenant, bound to no org. */
    protected User user(long tenantId) {
        UserModel.Request.Create create = tenantCreate().getUser();
        create.setTenantId(tenantId);
        UserModel.Request.SaveUserOutput<?, ?, ?, ?> output = userService.save(create, false, false, false, false, true, false);
        return (User) output.getUserResultMap().values().iterator().next().getUser();
    }

    /** Polls until the value is present and meets the condition, for at most ten seconds. */
    protected static <T> T await(Supplier<T> value, java.util.function.Predicate<T> condition) throws InterruptedException {
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        T current = value.get();
        while (!(current != null && condition.test(current)) && System.nanoTime() < deadline) {
            Thread.sleep(200);
            current = value.get();
        }
        assertThat(current).as("awaited value").isNotNull().matches(condition::test);
        return current;
    }
}
