/*
 * Exercises the service-package service against the Spring context inherited from
 * TenantTestSupport. One test takes a package through creation, resource-set rebinding, querying,
 * assignment to a tenant's company, tree building and in-use checks. The other checks that bad
 * ids, enabled or company-bound packages and duplicate codes are refused with specific messages.
 * Each test builds its own fixtures through inherited helpers. Results are read back through the
 * service and DAOs rather than from the objects the calls return, so each assertion reflects
 * stored state.
 */
package com.calnelor.tenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.api.model.TenantModel;
import com.calnelor.bo.ServicePackageQueryBo;
import com.calnelor.business.tenant.service.RoleService;
import com.calnelor.dao.CompanyServiceRelDao;
import com.calnelor.domain.TreeNode;
import com.calnelor.dto.resource.ServicePackageDTO;
import com.calnelor.dto.resource.ServicePackageResourceSetDTO;
import com.calnelor.entity.Company;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.Tenant;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

class ServicePackageServiceTest extends TenantTestSupport {

    /**
     * Used only to create a role bound to a resource set, which is what makes
     * validResourcesetsBound report that set as in use.
     */
    @Autowired
    private RoleService roleService;
    @Autowired
    private CompanyServiceRelDao companyServiceRelDao;

    /**
     * Builds the bind payload handed to update. With overwrite true, the listed ids replace the
     * package's current bindings instead of adding to them: after binding only the second set this
     * way, the first set is gone.
     */
    private static ServicePackageModel.Request.BindResourceSets bind(boolean overwrite, Long... ids) {
        ServicePackageModel.Request.BindResourceSets bind = new ServicePackageModel.Request.BindResourceSets();
        bind.setResourcesetIds(List.of(ids));
        bind.setOverwrite(overwrite);
        return bind;
    }

    /**
     * Reloads the package through findById and collects its bound resource-set ids into a set, so
     * assertions see stored bindings and ignore order. For a deleted id, findById throws, as the
     * second test shows.
     */
    private Set<Long> resourcesetIds(long servicePackageId) {
        return servicePackageService.findById(servicePackageId).getResourcesets().stream()
                .map(Resourceset::getResourcesetId).collect(java.util.stream.Collectors.toSet());
    }

    @Test
    void packagesCreateBindQueryAndTree() throws Exception {
        // Each call creates a separate resource set holding a resource. The resource matters
        // later, when the tree must show it as a leaf under its set.
        Resourceset first = resourcesetWithResource();
        Resourceset second = resourcesetWithResource();
        ServicePackage servicePackage = servicePackage(first.getResourcesetId());
        assertThat(resourcesetIds(servicePackage.getServicePackageId())).containsExactly(first.getResourcesetId());

        ServicePackageModel.Request.Save update = new ServicePackageModel.Request.Save();
        update.setServicePackageName(servicePackage.getServicePackageName() + "改");
        // A blank code is sent on purpose. The assertion below shows that update keeps the stored
        // code when the given one is blank instead of overwriting it.
        update.setServicePackageCode(" ");
        update.setBindResourceSets(bind(true, second.getResourcesetId()));
        ServicePackage updated = servicePackageService.update(servicePackage.getServicePackageId(), update);
        assertThat(updated.getServicePackageCode()).isEqualTo(servicePackage.getServicePackageCode());
        assertThat(resourcesetIds(servicePackage.getServicePackageId())).containsExactly(second.getResourcesetId());
        // The result depends on prior state. It is false when the first set is bound again after
        // the overwrite removed it, and true when the same pair is saved a second time. Swapping
        // these two calls would flip both assertions.
        assertThat(servicePackageService.saveResourcesetRel(servicePackage.getServicePackageId(), first.getResourcesetId(), "admin")).isFalse();
        assertThat(servicePackageService.saveResourcesetRel(servicePackage.getServicePackageId(), first.getResourcesetId(), "admin")).isTrue();
        // Unbinding the first set leaves only the second set, which every later query, the tree
        // and the in-use check rely on.
        servicePackageService.unBindResourceSets(servicePackage.getServicePackageId(), first.getResourcesetId());
        assertThat(resourcesetIds(servicePackage.getServicePackageId())).containsExactly(second.getResourcesetId());

        ServicePackageModel.Request.Query query = new ServicePackageModel.Request.Query();
        query.setAppId(servicePackage.getAppId());
        // withExtendParams is a comma-separated list of extras. With only appName named, page
        // still returns the one bound set, so resource sets are filled whether or not they are
        // listed.
        query.setWithExtendParams("appName");
        String appName = appDao.findById(servicePackage.getAppId()).orElseThrow().getAppName();
        assertThat(servicePackageService.page(query, PageRequest.of(0, 10)).getContent()).singleElement().satisfies(found -> {
            assertThat(found.getAppName()).isEqualTo(appName);
            assertThat(found.getResourcesets()).hasSize(1);
        });
        query.setWithExtendParams("appName,resourcesets");
        assertThat(servicePackageService.list(query, org.springframework.data.domain.Sort.unsorted())).singleElement().satisfies(found -> {
            assertThat(found.getAppName()).isEqualTo(appName);
            assertThat(found.getResourcesets()).hasSize(1);
        });
        // Lookup by the unchanged code must return the renamed package, showing the rename was
        // stored under the original code.
        assertThat(servicePackageService.findByServicePackageCode(servicePackage.getServicePackageCode())).get()
                .extracting(ServicePackage::getServicePackageName).isEqualTo(updated.getServicePackageName());
        // Filtering by the second set's id finds this package in both pagings: the DTO paging,
        // which carries the app name, and the package-to-set paging.
        ServicePackageQueryBo bo = new ServicePackageQueryBo();
        bo.setResourcesetId(second.getResourcesetId());
        assertThat(servicePackageService.pagingBy(PageRequest.of(0, 10), bo).getContent()).extracting(ServicePackageDTO::getAppName)
                .containsExactly(appName);
        assertThat(servicePackageService.pagingByResourceSet(PageRequest.of(0, 10), bo).getContent())
                .extracting(ServicePackageResourceSetDTO::getServicePackageId).containsExactly(servicePackage.getServicePackageId());

        // Creating a tenant with a company and this package id is what links the package to that
        // tenant and company, so each tenant-scoped lookup below sees exactly one package.
        TenantModel.Request.Create create = tenantCreate();
        create.setCompany(company());
        create.setPackageIds(Set.of(servicePackage.getServicePackageId()));
        TenantModel.Response.CreateResult<?, ?, ?, ?, ?, ?> created = tenantService.create(create);
        Tenant tenant = created.getTenant();
        Company company = (Company) created.getCompany();
        assertThat(servicePackageService.listByTenantIdAndCompanyId(tenant.getTenantId(), company.getCompanyId()))
                .extracting(ServicePackage::getServicePackageId).containsExactly(servicePackage.getServicePackageId());
        assertThat(servicePackageService.page(tenant.getTenantId(), new ServicePackageModel.Request.Query(), PageRequest.of(0, 10)).getContent())
                .extracting(ServicePackage::getServicePackageId).containsExactly(servicePackage.getServicePackageId());
        // listByTenantId groups packages by company id. With one company created, there must be
        // exactly one key.
        Map<Long, List<ServicePackage>> byCompany = servicePackageService.listByTenantId(tenant.getTenantId());
        assertThat(byCompany).containsOnlyKeys(company.getCompanyId());
        assertThat(byCompany.get(company.getCompanyId())).extracting(ServicePackage::getServicePackageId)
                .containsExactly(servicePackage.getServicePackageId());

        // The tree has one package node keyed by the package id, with a path made of a fixed
        // prefix plus that id. Its only child is the second set, and that set's children are its
        // resources, here one leaf.
        List<TreeNode> tree = servicePackageService.tree(tenant.getTenantId(), new ServicePackageModel.Request.Query());
        Long resourceId = resourceService.listByResourcesetId(second.getResourcesetId(), null).stream().map(Resource::getResourceId).findFirst().orElseThrow();
        assertThat(tree).singleElement().satisfies(packageNode -> {
            assertThat(packageNode.getKey()).isEqualTo(servicePackage.getServicePackageId());
            assertThat(packageNode.getPath()).isEqualTo("||PG_" + servicePackage.getServicePackageId());
            assertThat(packageNode.getChildren()).singleElement().satisfies(setNode -> {
                assertThat(setNode.getKey()).isEqualTo(second.getResourcesetId());
                assertThat(setNode.getChildren()).extracting(TreeNode::getKey).containsExactly(resourceId);
            });
        });

        // A role of this tenant gets the first set. Of the three ids checked, only the first comes
        // back, mapped to true; the second, bound only to the package, and the never-bound set are
        // both absent from the map.
        RoleModel.Request.Create role = roleCreate(tenant.getTenantId());
        RoleModel.Request.BindResourceSets roleSets = new RoleModel.Request.BindResourceSets();
        roleSets.setResourcesetIds(List.of(first.getResourcesetId()));
        role.setBindResourceSets(roleSets);
        roleService.create(role);
        Resourceset unbound = resourcesetWithResource();
        assertThat(servicePackageService.validResourcesetsBound(servicePackage.getServicePackageId(),
                Set.of(first.getResourcesetId(), second.getResourcesetId(), unbound.getResourcesetId())))
                .containsExactly(Map.entry(first.getResourcesetId(), true));
    }

    @Test
    void badPackageInputIsRefused() throws Exception {
        Resourceset resourceset = resourcesetWithResource();
        ServicePackage servicePackage = servicePackage(resourceset.getResourcesetId());
        long id = servicePackage.getServicePackageId();
        // -1 is never bound to the package, so unbinding it fails with a message.
        assertThatThrownBy(() -> servicePackageService.unBindResourceSets(id, -1L)).hasMessage("服务包与功能未绑定");
        // The freshly created package is enabled and cannot be deleted yet. Status 0 is the
        // precondition for deleteById, as the loose package below shows.
        assertThatThrownBy(() -> servicePackageService.deleteById(id)).hasMessage("禁用的服务包才可以被删除");
        TenantModel.Request.Create create = tenantCreate();
        create.setCompany(company());
        create.setPackageIds(Set.of(id));
        tenantService.create(create);
        // Once the package is assigned to a company and disabled, deletion is refused because of
        // that assignment. The failed delete leaves the status at 0.
        servicePackageService.updateStatus(id, 0);
        assertThatThrownBy(() -> servicePackageService.deleteById(id)).hasMessage("该服务包已经绑定过公司服务包不能删除");
        assertThat(servicePackageService.findById(id).getStatus()).isZero();

        // A second package on the same set but never assigned to a company can be deleted once
        // disabled. Afterwards, deleteById and updateStatus report a bad package id, while
        // findById and update report that the entity was not found.
        ServicePackage loose = servicePackage(resourceset.getResourcesetId());
        servicePackageService.updateStatus(loose.getServicePackageId(), 0);
        servicePackageService.deleteById(loose.getServicePackageId());
        assertThatThrownBy(() -> servicePackageService.findById(loose.getServicePackageId())).hasMessage("未找到实体");
        assertThatThrownBy(() -> servicePackageService.deleteById(loose.getServicePackageId())).hasMessage("错误的服务包id");
        assertThatThrownBy(() -> servicePackageService.updateStatus(loose.getServicePackageId(), 1)).hasMessage("错误的服务包id");
        assertThatThrownBy(() -> servicePackageService.update(loose.getServicePackageId(), new ServicePackageModel.Request.Save()))
                .hasMessage("未找到实体");
        // Null and zero tenant ids are refused by the same check with the same message.
        assertThatThrownBy(() -> servicePackageService.listByTenantId(null)).hasMessage("租户id不能为空或不大于0");
        assertThatThrownBy(() -> servicePackageService.listByTenantId(0L)).hasMessage("租户id不能为空或不大于0");

        // create accepts a second package with an existing code, so codes are not kept unique on
        // create. findByServicePackageCode then throws because two rows match.
        ServicePackageModel.Request.Save twin = new ServicePackageModel.Request.Save();
        twin.setServicePackageCode(servicePackage.getServicePackageCode());
        twin.setServicePackageName("服务包" + unique());
        servicePackageService.create(twin);
        assertThatThrownBy(() -> servicePackageService.findByServicePackageCode(servicePackage.getServicePackageCode()))
                .hasMessage("【" + servicePackage.getServicePackageCode() + "】产品服务包数据存在不唯一记录");
    }
}
