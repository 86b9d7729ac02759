/*
 * Drives the resource-code and service-API services against the database. The first test creates
 * resources under an app and queries them several ways. It then links them through resource sets,
 * a service package, a role and a user, and finally disables and deletes them. The second test
 * binds an API and resources from both sides, reads the authorization map built for a route, and
 * checks that a duplicated route/URL/method row breaks lookup. Every refusal is checked by its
 * exact message, so changing a message text will fail these tests.
 */
package com.calnelor.tenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calnelor.api.model.ResourceModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.ServiceApiModel;
import com.calnelor.bo.ResourceQueryBo;
import com.calnelor.business.resource.service.ServiceApiService;
import com.calnelor.business.tenant.service.RoleService;
import com.calnelor.domain.resource.RequestUri;
import com.calnelor.domain.resource.RequestUriAuthz;
import com.calnelor.dto.resource.ResourceDTO;
import com.calnelor.dto.resource.ResourceServiceApiDTO;
import com.calnelor.dto.resource.ServiceApiResourceCodeVo;
import com.calnelor.entity.App;
import com.calnelor.entity.Resource;
import com.calnelor.entity.ResourceApiRel;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;
import com.calnelor.entity.ServiceApi;
import com.calnelor.entity.ServicePackage;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.web.bind.annotation.RequestMethod;

class ResourceServiceTest extends TenantTestSupport {

    @Autowired
    private ServiceApiService serviceApiService;
    @Autowired
    private RoleService roleService;

    @Test
    void resourcesCreateQueryUpdateAndDelete() throws Exception {
        App app = app();
        Resource parent = resource(app.getAppId());
        // These asserts pin down what the resource helper creates, which is a type-1 resource
        // flagged as a service package.
        assertThat(parent.getResourceType()).isEqualTo(1);
        assertThat(parent.getIsServicePackage()).isTrue();
        ResourceModel.Request.Save childSave = new ResourceModel.Request.Save();
        // The request gives appId -1, but the next assertions expect the child to carry the
        // parent's app, so append takes the app from the parent rather than from the request.
        childSave.setAppId(-1L);
        childSave.setResourceCode("r" + unique());
        childSave.setResourceName("子资源" + unique());
        childSave.setStatus(1);
        Resource child = resourceService.append(parent.getResourceId(), childSave);
        assertThat(child.getAppId()).isEqualTo(app.getAppId());
        assertThat(child.getParentId()).isEqualTo(parent.getResourceId());

        ResourceModel.Request.Save rename = new ResourceModel.Request.Save();
        rename.setResourceName(parent.getResourceName() + "改");
        // A blank code in an update leaves the stored code unchanged, which the assertion on the
        // renamed resource checks. Only the name actually changes.
        rename.setResourceCode(" ");
        Resource renamed = resourceService.update(parent.getResourceId(), rename);
        assertThat(renamed.getResourceName()).isEqualTo(parent.getResourceName() + "改");
        assertThat(renamed.getResourceCode()).isEqualTo(parent.getResourceCode());

        ResourceModel.Request.Query query = new ResourceModel.Request.Query();
        query.setAppId(app.getAppId());
        // Asking for parentName and appName fills those non-column fields on each returned
        // resource.
        query.setWithExtendParams("parentName,appName");
        Page<Resource> page = resourceService.page(query, PageRequest.of(0, 10, Sort.by("resourceId")));
        // Sorting by resourceId puts the parent first and the child second, and the index-based
        // checks that follow depend on that order.
        assertThat(page.getContent()).hasSize(2);
        assertThat(page.getContent().get(0).getChildren()).extracting(Resource::getResourceId).containsExactly(child.getResourceId());
        // The child's parentName must show the name after the rename, not the original one.
        assertThat(page.getContent().get(1).getParentName()).isEqualTo(renamed.getResourceName());
        assertThat(page.getContent().get(1).getAppName()).isEqualTo(app.getAppName());
        query.setWithExtendParams(null);
        query.setFlat(true);
        // With attributes limited to resourceId and resourceCode, the returned entities carry no
        // name. That is why each tuple expects the code and null.
        query.setAttributes(Set.of("resourceId", "resourceCode"));
        assertThat(resourceService.list(query, Sort.by("resourceId"))).extracting(Resource::getResourceCode, Resource::getResourceName)
                .containsExactly(org.assertj.core.groups.Tuple.tuple(parent.getResourceCode(), null),
                        org.assertj.core.groups.Tuple.tuple(child.getResourceCode(), null));
        query.setAttributes(null);
        // count is not affected by the attributes setting and counts both resources of the app.
        assertThat(resourceService.count(query)).isEqualTo(2);
        assertThat(resourceService.findByAppIdResourceCode(app.getAppId(), child.getResourceCode())).get()
                .extracting(Resource::getResourceId).isEqualTo(child.getResourceId());
        ResourceQueryBo bo = new ResourceQueryBo();
        bo.setAppId(app.getAppId());
        // The child's name is this text followed by a unique suffix, and only the child is
        // expected back, so the name filter matches on part of the name rather than the whole
        // name.
        bo.setResourceName("子资源");
        assertThat(resourceService.pagingBy(PageRequest.of(0, 10), bo).getContent()).extracting(ResourceDTO::getResourceId, ResourceDTO::getAppName)
                .containsExactly(org.assertj.core.groups.Tuple.tuple(child.getResourceId(), app.getAppName()));

        Resourceset resourceset = resourcesetOf(app.getAppId(), child.getResourceId());
        // The second argument is a status. The same call returns nothing after the child is set to
        // status 0 further down.
        assertThat(resourceService.listByResourcesetId(resourceset.getResourcesetId(), 1)).extracting(Resource::getResourceId)
                .containsExactly(child.getResourceId());
        ServicePackage servicePackage = servicePackage(resourceset.getResourcesetId());
        // The package wraps the resource set, so resources reach the package only through that
        // set.
        assertThat(resourceService.listByPackageIds(List.of(servicePackage.getServicePackageId()))).extracting(Resource::getResourceId)
                .containsExactly(child.getResourceId());
        Fixture fixture = tenantWithUser();
        RoleModel.Request.Create roleCreate = roleCreate(fixture.tenant.getTenantId());
        RoleModel.Request.BindResourceSets bindSets = new RoleModel.Request.BindResourceSets();
        bindSets.setResourcesetIds(List.of(resourceset.getResourcesetId()));
        roleCreate.setBindResourceSets(bindSets);
        Role role = roleService.create(roleCreate);
        // Resources reach a role only through the resource sets bound to it, so this role sees the
        // child and not the parent.
        assertThat(resourceService.listByRoleIds(List.of(role.getId()), Set.of("resourceId", "resourceCode")))
                .extracting(Resource::getResourceCode).containsExactly(child.getResourceCode());
        assertThat(resourceService.listByRoleId(role.getId(), null)).extracting(Resource::getResourceId).containsExactly(child.getResourceId());
        roleService.bindUsers(role.getId(), List.of(fixture.user.getId()), false);
        // Once the user is bound to the role, the role's resource codes become the user's codes.
        assertThat(resourceService.getUserRoleResourceCode(fixture.user.getId())).extracting(ResourceDTO::getResourceCode)
                .containsExactly(child.getResourceCode());

        // Disabling the child takes it out of the status-1 listing, but its link to the resource
        // set stays in place, so deletion is still refused below.
        resourceService.updateStatus(child.getResourceId(), 0);
        assertThat(resourceService.listByResourcesetId(resourceset.getResourcesetId(), 1)).isEmpty();
        // A resource with children cannot be deleted; the child has to go first.
        assertThatThrownBy(() -> resourceService.deleteById(parent.getResourceId())).hasMessage("已经创建子资源码");
        // The child has no children, but it is still linked to a resource set, which blocks its
        // deletion.
        assertThatThrownBy(() -> resourceService.deleteById(child.getResourceId()))
                .hasMessage("该资源码(" + child.getResourceId() + ")已经关联功能集合不能删除");
        // A new resource with no children and no set links is the only one that can be deleted
        // here.
        Resource loose = resource(app.getAppId());
        resourceService.deleteById(loose.getResourceId());
        // After deletion, find, updateStatus and append each refuse with their own message, each
        // including the id.
        assertThatThrownBy(() -> resourceService.findById(loose.getResourceId())).hasMessage("未找到资源码(" + loose.getResourceId() + ")");
        assertThatThrownBy(() -> resourceService.updateStatus(loose.getResourceId(), 1)).hasMessage("找不到资源码(" + loose.getResourceId() + ")实体");
        assertThatThrownBy(() -> resourceService.append(loose.getResourceId(), childSave)).hasMessage("未找到资源码(" + loose.getResourceId() + ")");
    }

    @Test
    void serviceApisBindResourcesAndAnswerTheirCodes() throws Exception {
        App app = app();
        Resource first = resource(app.getAppId());
        Resource second = resource(app.getAppId());
        // A random route id from a very large range makes it unlikely that other rows share it, so
        // the route-based lookups below see only this test's API.
        long routeId = ThreadLocalRandom.current().nextLong(1_000_000_000L, Long.MAX_VALUE);
        ServiceApiModel.Request.BindResources bind = new ServiceApiModel.Request.BindResources();
        // The list includes id -1, but only the first resource is stored as bound afterwards, so
        // ids that match no resource are dropped without an error.
        bind.setResourceIds(List.of(first.getResourceId(), -1L));
        ServiceApiModel.Request.Save save = new ServiceApiModel.Request.Save();
        save.setRouteId(routeId);
        save.setServiceApiName("接口" + unique());
        save.setServiceApiPath("/v1/items");
        save.setServiceApiUrl("/api/items/" + unique());
        save.setRequestMethod(RequestMethod.GET);
        save.setBindResources(bind);
        ServiceApi api = serviceApiService.save(save);
        assertThat(serviceApiService.findResourceApiRelByServiceApiId(api.getServiceApiId())).extracting(ResourceApiRel::getResourceId)
                .containsExactly(first.getResourceId());

        ServiceApiModel.Request.Update update = new ServiceApiModel.Request.Update();
        // A blank name in an update keeps the saved name, as the assertion on the updated API
        // shows. The URL change is applied.
        update.setServiceApiName(" ");
        // The URL gains a {id} template segment. The path-variable listing further down is
        // expected to include this API.
        update.setServiceApiUrl(save.getServiceApiUrl() + "/{id}");
        ServiceApiModel.Request.BindResources overwrite = new ServiceApiModel.Request.BindResources();
        overwrite.setResourceIds(List.of(second.getResourceId()));
        // With overwrite, the bindings are replaced instead of added to, so only the second
        // resource remains linked.
        overwrite.setOverwrite(true);
        update.setBindResources(overwrite);
        ServiceApi updated = serviceApiService.update(api.getServiceApiId(), update);
        assertThat(updated.getServiceApiName()).isEqualTo(save.getServiceApiName());
        assertThat(updated.getServiceApiUrl()).isEqualTo(save.getServiceApiUrl() + "/{id}");
        assertThat(serviceApiService.findResourceApiRelByServiceApiId(api.getServiceApiId())).extracting(ResourceApiRel::getResourceId)
                .containsExactly(second.getResourceId());

        ResourceModel.Request.BindApis bindApis = new ResourceModel.Request.BindApis();
        bindApis.setApiIds(List.of(api.getServiceApiId()));
        resourceService.bindApis(first.getResourceId(), bindApis);
        // The first resource was just rebound from the resource side, so saving the same pair
        // again returns false.
        assertThat(serviceApiService.saveResourceApiRel(first.getResourceId(), api.getServiceApiId(), "admin")).isFalse();
        assertThat(resourceService.listByServiceApiId(api.getServiceApiId())).extracting(Resource::getResourceId)
                .containsExactlyInAnyOrder(first.getResourceId(), second.getResourceId());
        Map<RequestUri, RequestUriAuthz> authz = serviceApiService.getRequestUriAndResourceCodesMapByRouteId(routeId);
        // The map for the route has one key, the API's current URL with GET, and its value lists
        // the codes of both bound resources.
        assertThat(authz).containsOnlyKeys(new RequestUri(updated.getServiceApiUrl(), RequestMethod.GET));
        assertThat(authz.values().iterator().next().getResourceCodes())
                .containsExactlyInAnyOrder(first.getResourceCode(), second.getResourceCode());
        assertThat(serviceApiService.findServiceApiUrlsByResourceCode(first.getResourceCode())).extracting(ServiceApi::getServiceApiId)
                .containsExactly(api.getServiceApiId());
        assertThat(serviceApiService.findByRouteIdApiUrlMethod(routeId, updated.getServiceApiUrl(), RequestMethod.GET)).isPresent();
        assertThat(serviceApiService.getPathVariableServiceApiResourceList()).filteredOn(vo -> vo.getServiceApiId().equals(api.getServiceApiId()))
                .extracting(ServiceApiResourceCodeVo::getResourceCode).containsExactlyInAnyOrder(first.getResourceCode(), second.getResourceCode());
        ResourceQueryBo bo = new ResourceQueryBo();
        bo.setServiceApiId(api.getServiceApiId());
        // There is one row for each bound resource, and each row carries the API's route id.
        assertThat(resourceService.pagingByServiceApi(PageRequest.of(0, 10), bo).getContent()).extracting(ResourceServiceApiDTO::getRouteId)
                .containsExactly(routeId, routeId);

        ServiceApiModel.Request.Save duplicate = new ServiceApiModel.Request.Save();
        duplicate.setRouteId(routeId);
        duplicate.setServiceApiUrl(updated.getServiceApiUrl());
        duplicate.setRequestMethod(RequestMethod.GET);
        // save accepts a second API with the same route, URL and method. It is never removed, so
        // every later lookup by those three values fails.
        serviceApiService.save(duplicate);
        // The lookup throws instead of choosing one of the matching rows.
        assertThatThrownBy(() -> serviceApiService.findByRouteIdApiUrlMethod(routeId, updated.getServiceApiUrl(), RequestMethod.GET))
                .hasMessage("路径ID:[" + routeId + "], Path:[" + updated.getServiceApiUrl() + "], RequestMethod:[GET]不唯一数据，请先修正数据");
        // An API with bound resources cannot be deleted.
        assertThatThrownBy(() -> serviceApiService.deleteById(api.getServiceApiId()))
                .hasMessage("该服务接口(" + api.getServiceApiId() + ")已经关联资源码不能删除");
        // The bindings are cleared in two ways: one pair is unbound directly, then an empty list
        // with overwrite removes whatever remains. Only after that does the delete succeed.
        serviceApiService.unbindServiceApiResourceRel(api.getServiceApiId(), first.getResourceId());
        ServiceApiModel.Request.BindResources none = new ServiceApiModel.Request.BindResources();
        none.setResourceIds(List.of());
        none.setOverwrite(true);
        serviceApiService.bindResources(api.getServiceApiId(), none);
        serviceApiService.deleteById(api.getServiceApiId());
        // After deletion, find and a second delete refuse with different messages, and the second
        // one includes the id.
        assertThatThrownBy(() -> serviceApiService.findById(api.getServiceApiId())).hasMessage("未找到实体");
        assertThatThrownBy(() -> serviceApiService.deleteById(api.getServiceApiId())).hasMessage("不存在id:" + api.getServiceApiId() + "的服务接口");
    }
}
