package com.calnelor.role;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.business.company.service.CompanyServicePackageService;
import com.calnelor.business.resource.service.ServicePackageService;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleResourcesetRelDao;
import com.calnelor.dao.RoleServicePackageRelDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleResourcesetRel;
import com.calnelor.entity.RoleServicePackage;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.ServicePackage;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class PreRoleControllerTest extends RoleApiTest {

    static final String PRE_ROLES = GLOBAL + "/pre-roles";
    static final String CURRENT_PRE_ROLES = CURRENT + "/pre-roles";

    @Autowired
    private RoleDao roleDao;
    @Autowired
    private RoleUserRelDao roleUserRelDao;
    @Autowired
    private RoleResourcesetRelDao roleResourcesetRelDao;
    @Autowired
    private RoleServicePackageRelDao roleServicePackageRelDao;
    @Autowired
    private ServicePackageService servicePackageService;
    @Autowired
    private CompanyServicePackageService companyServicePackageService;

    /** A service package holding the resourcesets. */
    private ServicePackage servicePackage(Resourceset... resourcesets) {
        ServicePackageModel.Request.Save save = new ServicePackageModel.Request.Save();
        save.setServicePackageCode("sp" + unique());
        save.setServicePackageName("服务包" + save.getServicePackageCode());
        save.setStatus(1);
        ServicePackageModel.Request.BindResourceSets bind = new ServicePackageModel.Request.BindResourceSets();
        bind.setResourcesetIds(java.util.Arrays.stream(resourcesets).map(Resourceset::getResourcesetId).collect(Collectors.toList()));
        save.setBindResourceSets(bind);
        return servicePackageService.create(save);
    }

    private Map<String, Object> preRoleModel(ServicePackage servicePackage, Resourceset resourceset) {
        Map<String, Object> model = new HashMap<>(role("p" + unique()));
        model.put("servicePackageId", servicePackage.getServicePackageId());
        model.put("bindResourceSets", Map.of("resourcesetIds", List.of(resourceset.getResourcesetId())));
        return model;
    }

    /** A preset role of a new service package with one resourceset, made through the global endpoint. */
    private long preRole(Fixture fixture) throws Exception {
        Resourceset resourceset = resourceset();
        return call(post(PRE_ROLES), fixture.token, preRoleModel(servicePackage(resourceset), resourceset)).path("result").path("id").asLong();
    }

    private long packageOf(long preRoleId) {
        return roleServicePackageRelDao.findAll((root, query, builder) -> builder.equal(root.get("roleId"), preRoleId))
                .get(0).getServicePackageId();
    }

    /** Gives a new company of the tenant the service package of the preset role, so that the tenant sees the role. */
    private void grant(Fixture fixture, long preRoleId) {
        CompanyModel.Request.BindCompanyPackages bind = new CompanyModel.Request.BindCompanyPackages();
        bind.setTenantId(fixture.tenant.getTenantId());
        bind.setCompanyId(companyOrg(fixture, false).getCompanyId());
        bind.setPackageIds(Set.of(packageOf(preRoleId)));
        companyServicePackageService.bindCompanyPackages(bind);
    }

    @Test
    void createdPresetRoleIsBoundToItsPackageAndResourcesets() throws Exception {
        Fixture fixture = tenantWithUser();
        Resourceset resourceset = resourceset();
        ServicePackage servicePackage = servicePackage(resourceset);
        Map<String, Object> model = preRoleModel(servicePackage, resourceset);
        model.put("tenantId", fixture.tenant.getTenantId());

        long id = call(post(PRE_ROLES), fixture.token, model).path("result").path("id").asLong();

        Role stored = roleDao.findById(id).orElseThrow();
        assertThat(stored.getTenantId()).isEqualTo(-1L);
        assertThat(stored.getType()).isEqualTo(3);
        assertThat(stored.getCode()).isEqualTo(model.get("roleCode"));
        assertThat(roleResourcesetRelDao.findByRoleId(id)).extracting(RoleResourcesetRel::getResousesetId)
                .containsExactly(resourceset.getResourcesetId());
        assertThat(roleServicePackageRelDao.findAll((root, query, builder) -> builder.equal(root.get("roleId"), id)))
                .extracting(RoleServicePackage::getServicePackageId, RoleServicePackage::getStatus, RoleServicePackage::getUserId)
                .containsExactly(tuple(servicePackage.getServicePackageId(), 1, fixture.user.getId()));
        JsonNode info = call(get(PRE_ROLES + "/" + id), fixture.token, null).path("result");
        assertThat(info.path("name").asText()).isEqualTo(model.get("roleName"));
        assertThat(info.path("resourcesets")).extracting(set -> set.path("resourcesetId").asLong())
                .containsExactly(resourceset.getResourcesetId());
    }

    @Test
    void globalPageFiltersByPackageAndName() throws Exception {
        Fixture fixture = tenantWithUser();
        long id = preRole(fixture);
        preRole(fixture);
        long packageId = packageOf(id);
        String name = roleDao.findById(id).orElseThrow().getName();

        JsonNode page = call(get(PRE_ROLES).param("servicePackageId", Long.toString(packageId)), fixture.token, null).path("result");
        assertThat(page.path("content")).extracting(role -> role.path("id").asLong(), role -> role.path("servicePackageId").asLong())
                .containsExactly(tuple(id, packageId));
        assertThat(page.path("content").path(0).path("servicePackageName").asText()).startsWith("服务包");

        JsonNode byName = call(get(PRE_ROLES).param("roleName", name), fixture.token, null).path("result");
        assertThat(byName.path("content")).extracting(role -> role.path("id").asLong()).containsExactly(id);
    }

    @Test
    void updateChangesNameAndDescriptionButNotTheCode() throws Exception {
        Fixture fixture = tenantWithUser();
        long id = preRole(fixture);
        String code = roleDao.findById(id).orElseThrow().getCode();

        JsonNode updated = call(put(PRE_ROLES + "/" + id), fixture.token,
                Map.of("roleName", "新名" + id, "roleDesc", "新说明", "roleCode", "c" + unique(), "type", 1)).path("result");

        assertThat(updated.path("name").asText()).isEqualTo("新名" + id);
        Role stored = roleDao.findById(id).orElseThrow();
        assertThat(stored.getName()).isEqualTo("新名" + id);
        assertThat(stored.getRoleDesc()).isEqualTo("新说明");
        assertThat(stored.getCode()).isEqualTo(code);
        assertThat(stored.getType()).isEqualTo(3);
    }

    @Test
    void disableAndEnableSetTheStatusOfPresetRolesOnly() throws Exception {
        Fixture fixture = tenantWithUser();
        long id = preRole(fixture);
        long gradingRoleId = gradingRole(fixture);

        assertThat(call(patch(PRE_ROLES + "/" + id + "/disable"), fixture.token, null).path("result").asText()).isEqualTo("禁用成功");
        assertThat(roleDao.findById(id).orElseThrow().getStatus()).isZero();
        assertThat(call(patch(PRE_ROLES + "/" + id + "/enable"), fixture.token, null).path("result").asText()).isEqualTo("启用成功");
        assertThat(roleDao.findById(id).orElseThrow().getStatus()).isEqualTo(1);

        assertThat(refusal(patch(PRE_ROLES + "/" + gradingRoleId + "/disable"), fixture.token, null)).isEqualTo("只能禁用预置角色");
        assertThat(refusal(patch(PRE_ROLES + "/" + gradingRoleId + "/enable"), fixture.token, null)).isEqualTo("只能启用预置角色");
        assertThat(roleDao.findById(gradingRoleId).orElseThrow().getStatus()).isEqualTo(1);
    }

    @Test
    void deleteRemovesTheRoleAndItsPackageBinding() throws Exception {
        Fixture fixture = tenantWithUser();
        long id = preRole(fixture);

        assertThat(call(delete(PRE_ROLES + "/" + id), fixture.token, null).path("result").asText()).isEqualTo("删除成功");

        assertThat(roleDao.findById(id)).isEmpty();
        assertThat(roleResourcesetRelDao.findByRoleId(id)).isEmpty();
        assertThat(roleServicePackageRelDao.findAll((root, query, builder) -> builder.equal(root.get("roleId"), id))).isEmpty();
    }

    @Test
    void tenantSeesOnlyPresetRolesOfItsPackages() throws Exception {
        Fixture fixture = tenantWithUser();
        long id = preRole(fixture);
        long notGranted = preRole(fixture);

        assertThat(refusal(get(CURRENT_PRE_ROLES + "/" + id), fixture.token, null)).isEqualTo("当前用户无法访问此角色信息");
        grant(fixture, id);

        assertThat(call(get(CURRENT_PRE_ROLES + "/" + id), fixture.token, null).path("result").path("id").asLong()).isEqualTo(id);
        JsonNode page = call(get(CURRENT_PRE_ROLES), fixture.token, null).path("result");
        assertThat(page.path("content")).extracting(role -> role.path("id").asLong()).containsExactly(id);
        assertThat(page.path("content").path(0).path("servicePackageId").asLong()).isEqualTo(packageOf(id));
        JsonNode byCode = call(get(CURRENT_PRE_ROLES).param("roleCode", roleDao.findById(notGranted).orElseThrow().getCode()),
                fixture.token, null).path("result");
        assertThat(byCode.path("content")).isEmpty();
    }

    @Test
    void usersOfTheTenantAreBoundListedAndUnbound() throws Exception {
        Fixture fixture = tenantWithUser();
        Fixture member = member(fixture);
        Fixture other = tenantWithUser();
        long id = preRole(fixture);
        grant(fixture, id);
        String users = CURRENT_PRE_ROLES + "/" + id + "/users";

        JsonNode partly = call(post(users), fixture.token, Map.of("userIds", List.of(fixture.user.getId(), member.user.getId(), other.user.getId())));
        assertThat(partly.path("code").asText()).isEqualTo("0");
        assertThat(partly.path("message").asText()).isEqualTo("包含错误的userId:[" + other.user.getId() + "]");
        assertThat(roleUserRelDao.findByRoleId(id)).extracting(RoleUserRel::getUserId, RoleUserRel::getRelType)
                .containsExactlyInAnyOrder(tuple(fixture.user.getId(), 3), tuple(member.user.getId(), 3));
        assertThat(call(get(users), fixture.token, null).path("result").path("content")).extracting(user -> user.path("id").asLong())
                .containsExactlyInAnyOrder(fixture.user.getId(), member.user.getId());

        assertThat(call(delete(users), fixture.token, Map.of("userIds", List.of(member.user.getId()))).path("result").asText()).isEqualTo("解绑成功");
        assertThat(roleUserRelDao.findByRoleId(id)).extracting(RoleUserRel::getUserId).containsExactly(fixture.user.getId());
        grant(other, id);
        call(post(users), other.token, Map.of("userIds", List.of(other.user.getId())));
        assertThat(call(post(users), fixture.token, Map.of("userIds", List.of(member.user.getId()), "overwrite", true)).path("result").asText())
                .isEqualTo("绑定成功");
        assertThat(roleUserRelDao.findByRoleId(id)).as("the other tenant's binding stays").extracting(RoleUserRel::getUserId)
                .containsExactlyInAnyOrder(member.user.getId(), other.user.getId());
    }

    @Test
    void badInputIsRefused() throws Exception {
        Fixture fixture = tenantWithUser();
        long id = preRole(fixture);
        long notGranted = preRole(fixture);
        grant(fixture, id);
        long gradingRoleId = gradingRole(fixture);
        Resourceset resourceset = resourceset();

        Map<String, Object> model = preRoleModel(servicePackage(resourceset), resourceset);
        model.remove("bindResourceSets");
        assertThat(refusal(post(PRE_ROLES), fixture.token, model)).isEqualTo("所选择的功能集不能为空");
        assertThat(refusal(post(PRE_ROLES), fixture.token, preRoleModel(servicePackage(), resourceset))).isEqualTo("该资源包下功能集为空");
        assertThat(refusal(post(PRE_ROLES), fixture.token, preRoleModel(servicePackage(resourceset()), resourceset)))
                .isEqualTo("所选择的功能集与服务包的功能集不一致");
        assertThat(refusal(put(PRE_ROLES + "/" + gradingRoleId), fixture.token, Map.of("roleName", "x"))).isEqualTo("修改的角色类型非法");
        assertThat(refusal(delete(PRE_ROLES + "/" + gradingRoleId), fixture.token, null)).isEqualTo("只能删除预置角色");

        String users = CURRENT_PRE_ROLES + "/" + id + "/users";
        assertThat(refusal(post(users), fixture.token, Map.of("userIds", List.of()))).isEqualTo("用户信息错误！");
        List<Long> tooMany = LongStream.rangeClosed(1, 501).boxed().collect(Collectors.toList());
        assertThat(refusal(post(users), fixture.token, Map.of("userIds", tooMany))).isEqualTo("用户数量超过 500限制！");
        assertThat(refusal(post(CURRENT_PRE_ROLES + "/" + notGranted + "/users"), fixture.token, Map.of("userIds", List.of(fixture.user.getId()))))
                .isEqualTo("当前用户无法访问此角色信息");
        assertThat(refusal(get(CURRENT_PRE_ROLES + "/" + notGranted + "/users"), fixture.token, null)).isEqualTo("当前用户无法访问此角色信息");
        assertThat(refusal(get(CURRENT_PRE_ROLES + "/" + gradingRoleId + "/users"), fixture.token, null)).isEqualTo("只支持预置角色的解绑");
        assertThat(refusal(delete(CURRENT_PRE_ROLES + "/" + gradingRoleId + "/users"), fixture.token, Map.of("userIds", List.of(fixture.user.getId()))))
                .isEqualTo("只支持预置角色的解绑");
        assertThat(roleUserRelDao.findByRoleId(notGranted)).isEmpty();

        call(post(users), fixture.token, Map.of("userIds", List.of(fixture.user.getId())));
        assertThat(refusal(delete(PRE_ROLES + "/" + id), fixture.token, null)).isEqualTo("已经关联用户的角色(" + id + ")不能删除");
        assertThat(roleDao.findById(id)).isPresent();
    }
}
