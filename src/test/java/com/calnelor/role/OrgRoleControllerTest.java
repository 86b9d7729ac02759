package com.calnelor.role;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.calnelor.api.model.OrgModel;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleUserRel;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class OrgRoleControllerTest extends RoleApiTest {

    @Autowired
    private RoleDao roleDao;
    @Autowired
    private RoleUserRelDao roleUserRelDao;

    @Test
    void createdRoleIsAnOrgRoleMadeFromTheGradingRole() throws Exception {
        Fixture admin = tenantWithUser();
        long gradingRoleId = gradingRole(admin);
        OrgStruct root = rootOrg(admin);
        Map<String, Object> model = orgRoleModel(gradingRoleId);
        model.put("orgId", root.getOrgId());
        model.put("tenantId", admin.tenant.getTenantId() + 1);
        model.put("type", 1);

        long id = call(post(ORG_ROLES), admin.token, model).path("result").path("id").asLong();

        Role stored = roleDao.findById(id).orElseThrow();
        assertThat(stored.getTenantId()).isEqualTo(admin.tenant.getTenantId());
        assertThat(stored.getType()).isEqualTo(2);
        assertThat(stored.getFromRoleId()).isEqualTo(gradingRoleId);
        assertThat(stored.getOrgId()).isEqualTo(root.getOrgId());
        assertThat(stored.getCode()).isEqualTo(model.get("roleCode"));
        JsonNode info = call(get(ORG_ROLES + "/" + id), admin.token, null).path("result");
        assertThat(info.path("fromRoleName").asText()).isEqualTo(roleDao.findById(gradingRoleId).orElseThrow().getName());
        assertThat(info.path("orgName").asText()).isEqualTo(root.getOrgName());
        assertThat(info.path("userCnt").asLong()).isZero();
    }

    @Test
    void pageListsTheOrgRolesOfOneGradingRole() throws Exception {
        Fixture admin = tenantWithUser();
        long gradingRoleId = gradingRole(admin);
        long first = orgRole(admin, gradingRoleId);
        long second = orgRole(admin, gradingRoleId);
        orgRole(admin, gradingRole(admin));
        call(post(ORG_ROLES + "/" + first + "/users"), admin.token, Map.of("userIds", List.of(admin.user.getId())));

        JsonNode page = call(get(ORG_ROLES).param("fromRoleId", Long.toString(gradingRoleId)), admin.token, null).path("result");

        assertThat(page.path("content")).extracting(role -> role.path("id").asLong(), role -> role.path("userCnt").asLong())
                .containsExactlyInAnyOrder(tuple(first, 1L), tuple(second, 0L));
        assertThat(page.path("content").path(0).path("fromRoleName").asText())
                .isEqualTo(roleDao.findById(gradingRoleId).orElseThrow().getName());
        assertThat(refusal(get(ORG_ROLES), admin.token, null)).isEqualTo("参数错误， 必须指定来源分级角色id");
    }

    @Test
    void updateChangesTheNameAndKeepsTheRoleAnOrgRole() throws Exception {
        Fixture admin = tenantWithUser();
        long gradingRoleId = gradingRole(admin);
        long id = orgRole(admin, gradingRoleId);

        JsonNode updated = call(put(ORG_ROLES + "/" + id), admin.token, Map.of("roleName", "新名" + id, "roleDesc", "新说明", "type", 1))
                .path("result");

        assertThat(updated.path("name").asText()).isEqualTo("新名" + id);
        Role stored = roleDao.findById(id).orElseThrow();
        assertThat(stored.getName()).isEqualTo("新名" + id);
        assertThat(stored.getRoleDesc()).isEqualTo("新说明");
        assertThat(stored.getType()).isEqualTo(2);
        assertThat(stored.getFromRoleId()).isEqualTo(gradingRoleId);
    }

    @Test
    void deleteRemovesTheRoleAndClearsItAsDefaultOrgRole() throws Exception {
        Fixture admin = tenantWithUser();
        long id = orgRole(admin, gradingRole(admin));
        OrgStruct root = rootOrg(admin);
        OrgModel.Request.Save org = new OrgModel.Request.Save();
        org.setDefaultOrgRoleId(id);
        orgService.update(root.getOrgId(), org);
        assertThat(orgStructDao.findById(root.getOrgId()).orElseThrow().getDefaultOrgRoleId()).isEqualTo(id);
        call(delete(ORG_ROLES + "/" + id + "/users"), admin.token, Map.of("userIds", List.of(admin.user.getId())));

        assertThat(call(delete(ORG_ROLES + "/" + id), admin.token, null).path("result").asText()).isEqualTo("删除成功");

        assertThat(roleDao.findById(id)).isEmpty();
        assertThat(orgStructDao.findById(root.getOrgId()).orElseThrow().getDefaultOrgRoleId()).isNull();
    }

    @Test
    void usersAreBoundListedAndUnbound() throws Exception {
        Fixture admin = tenantWithUser();
        Fixture member = member(admin);
        long id = orgRole(admin, gradingRole(admin));
        String users = ORG_ROLES + "/" + id + "/users";

        assertThat(call(post(users), admin.token, Map.of("userIds", List.of(admin.user.getId(), member.user.getId())))
                .path("result").asText()).isEqualTo("绑定成功");
        assertThat(roleUserRelDao.findByRoleId(id)).extracting(RoleUserRel::getUserId, RoleUserRel::getRelType)
                .containsExactlyInAnyOrder(tuple(admin.user.getId(), 2), tuple(member.user.getId(), 2));
        assertThat(call(get(users), admin.token, null).path("result").path("content")).extracting(user -> user.path("id").asLong())
                .containsExactlyInAnyOrder(admin.user.getId(), member.user.getId());

        assertThat(call(delete(users), admin.token, Map.of("userIds", List.of(admin.user.getId()))).path("result").asText())
                .isEqualTo("反绑定成功");
        assertThat(roleUserRelDao.findByRoleId(id)).extracting(RoleUserRel::getUserId).containsExactly(member.user.getId());
    }

    @Test
    void resourcesetsBoundAtCreationAreListed() throws Exception {
        Fixture admin = tenantWithUser();
        Resourceset resourceset = resourceset();
        Map<String, Object> model = orgRoleModel(gradingRole(admin));
        model.put("bindResourceSets", Map.of("resourcesetIds", List.of(resourceset.getResourcesetId())));
        long id = call(post(ORG_ROLES), admin.token, model).path("result").path("id").asLong();

        JsonNode resourcesets = call(get(ORG_ROLES + "/" + id + "/resourcesets"), admin.token, null).path("result");

        assertThat(resourcesets).extracting(set -> set.path("resourcesetCode").asText()).containsExactly(resourceset.getResourcesetCode());
    }

    @Test
    void disableAndEnableSetTheStatus() throws Exception {
        Fixture admin = tenantWithUser();
        long id = orgRole(admin, gradingRole(admin));

        assertThat(call(patch(ORG_ROLES + "/" + id + "/disable"), admin.token, null).path("result").asText()).isEqualTo("操作成功");
        assertThat(roleDao.findById(id).orElseThrow().getStatus()).isZero();
        assertThat(call(patch(ORG_ROLES + "/" + id + "/enable"), admin.token, null).path("result").asText()).isEqualTo("操作成功");
        assertThat(roleDao.findById(id).orElseThrow().getStatus()).isEqualTo(1);
    }

    @Test
    void badInputIsRefused() throws Exception {
        Fixture admin = tenantWithUser();
        Fixture other = tenantWithUser();
        long gradingRoleId = gradingRole(admin);
        long id = orgRole(admin, gradingRoleId);
        long othersGradingRole = gradingRole(other);
        long othersOrgRole = orgRole(other, othersGradingRole);

        Map<String, Object> model = orgRoleModel(gradingRoleId);
        model.remove("fromRoleId");
        assertThat(refusal(post(ORG_ROLES), admin.token, model)).isEqualTo("参数错误， 必须指定来源分级角色id");
        assertThat(refusal(post(ORG_ROLES), admin.token, orgRoleModel(othersGradingRole)))
                .isEqualTo("来源分级角色(id:" + othersGradingRole + ")不存在");
        assertThat(refusal(post(ORG_ROLES), admin.token, orgRoleModel(id))).isEqualTo("来源分级角色(id:" + id + ")不存在");
        model = orgRoleModel(gradingRoleId);
        model.put("orgId", rootOrg(other).getOrgId());
        assertThat(refusal(post(ORG_ROLES), admin.token, model)).isEqualTo("组织(id:" + rootOrg(other).getOrgId() + ")不存在");

        assertThat(refusal(get(ORG_ROLES + "/" + gradingRoleId), admin.token, null)).isEqualTo("角色(" + gradingRoleId + ")不是组织角色");
        assertThat(refusal(patch(ORG_ROLES + "/" + gradingRoleId + "/disable"), admin.token, null))
                .isEqualTo("角色(" + gradingRoleId + ")不是组织角色");
        assertThat(roleDao.findById(gradingRoleId).orElseThrow().getStatus()).isEqualTo(1);
        assertThat(refusal(get(ORG_ROLES + "/" + othersOrgRole), admin.token, null)).isEqualTo("未找到角色实体");
        assertThat(refusal(put(ORG_ROLES + "/" + othersOrgRole), admin.token, Map.of("roleName", "x"))).isEqualTo("未找到角色实体");
        assertThat(refusal(post(ORG_ROLES + "/" + othersOrgRole + "/users"), admin.token, Map.of("userIds", List.of(admin.user.getId()))))
                .isEqualTo("未找到角色实体(" + othersOrgRole + ")");
        assertThat(refusal(post(ORG_ROLES + "/" + id + "/users"), admin.token, Map.of())).isEqualTo("参数缺少用户id集合");

        call(post(ORG_ROLES + "/" + id + "/users"), admin.token, Map.of("userIds", List.of(admin.user.getId())));
        assertThat(refusal(delete(ORG_ROLES + "/" + id), admin.token, null)).isEqualTo("已经关联用户的角色(" + id + ")不能删除");
        assertThat(roleDao.findById(id)).isPresent();
    }
}
