/*
 * Drives the grading-role endpoints under GRADING_ROLES over HTTP and checks the stored rows
 * through RoleDao, RoleUserRelDao and orgStructDao. A grading role is stored with type 1 in the
 * caller's tenant, whatever tenantId or type the request sends. Org roles created under it are
 * disabled and deleted along with it. Tenant admins manage their tenant's grading roles, users
 * bound to a grading role may only read it, and everyone else gets FORBIDDEN. Refusals come back
 * as the service's own messages.
 */
package com.calnelor.role;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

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

class GradingRoleControllerTest extends RoleApiTest {

    /**
     * Message a refused caller gets back, compared in full.
     */
    static final String FORBIDDEN = "操作受限，请确保有权限操作！";

    @Autowired
    private RoleDao roleDao;
    @Autowired
    private RoleUserRelDao roleUserRelDao;

    @Test
    void createdRoleIsAGradingRoleOfTheCallersTenant() throws Exception {
        Fixture admin = tenantWithUser();
        Map<String, Object> model = role("g" + unique());
        model.put("roleDesc", "说明");
        // A different tenantId and type 2 are sent only to show that the stored role ignores both.
        model.put("tenantId", admin.tenant.getTenantId() + 1);
        model.put("type", 2);

        JsonNode created = call(post(GRADING_ROLES), admin.token, model).path("result");

        Role stored = roleDao.findById(created.path("id").asLong()).orElseThrow();
        assertThat(stored.getTenantId()).isEqualTo(admin.tenant.getTenantId());
        assertThat(stored.getType()).isEqualTo(1);
        assertThat(stored.getCode()).isEqualTo(model.get("roleCode"));
        assertThat(stored.getName()).isEqualTo(model.get("roleName"));
        assertThat(stored.getRoleDesc()).isEqualTo("说明");
        assertThat(stored.getStatus()).isEqualTo(1);
        assertThat(created.path("code").asText()).isEqualTo(model.get("roleCode"));
    }

    @Test
    void pageListsTheTenantsRolesForAdminsAndTheHeldOnesForGradingManagers() throws Exception {
        Fixture admin = tenantWithUser();
        Fixture otherAdmin = tenantWithUser();
        // The other tenant's role exists so the listing's tenant filter is tested against a real
        // role it must leave out.
        gradingRole(otherAdmin);
        long first = gradingRole(admin);
        long second = gradingRole(admin);
        orgRole(admin, first);
        Fixture manager = member(admin);
        call(post(GRADING_ROLES + "/" + first + "/users"), admin.token, Map.of("userIds", List.of(manager.user.getId())));
        // The manager logs in again after being bound to first, so the new token belongs to a user
        // who already holds the role.
        manager.token = login(manager.username, PASSWORD);

        // The tenantId parameter naming the other tenant is ignored; the admin still gets only
        // their own two roles, with second listed before first.
        JsonNode page = call(get(GRADING_ROLES).param("tenantId", otherAdmin.tenant.getTenantId().toString()), admin.token, null).path("result");
        assertThat(page.path("content")).extracting(role -> role.path("id").asLong()).containsExactly(second, first);
        // Index 1 is first, which has the bound manager and one org role; second at index 0 has
        // neither.
        assertThat(page.path("content").path(1).path("userCnt").asLong()).isEqualTo(1);
        assertThat(page.path("content").path(1).path("orgRoleCnt").asLong()).isEqualTo(1);
        assertThat(page.path("content").path(0).path("orgRoleCnt").asLong()).isZero();

        JsonNode held = call(get(GRADING_ROLES), manager.token, null).path("result");
        // A grading manager's listing holds only the roles bound to them.
        assertThat(held.path("content")).extracting(role -> role.path("id").asLong()).containsExactly(first);
    }

    @Test
    void infoAnswersTheRoleWithItsCounts() throws Exception {
        Fixture admin = tenantWithUser();
        long id = gradingRole(admin);
        orgRole(admin, id);
        orgRole(admin, id);
        call(post(GRADING_ROLES + "/" + id + "/users"), admin.token, Map.of("userIds", List.of(admin.user.getId())));

        JsonNode info = call(get(GRADING_ROLES + "/" + id), admin.token, null).path("result");

        assertThat(info.path("id").asLong()).isEqualTo(id);
        assertThat(info.path("type").asInt()).isEqualTo(1);
        assertThat(info.path("userCnt").asLong()).isEqualTo(1);
        // Both org roles created under the role are counted, along with the one bound user.
        assertThat(info.path("orgRoleCnt").asLong()).isEqualTo(2);
    }

    @Test
    void updateChangesNameAndDescriptionAndKeepsTheType() throws Exception {
        Fixture admin = tenantWithUser();
        long id = gradingRole(admin);

        JsonNode updated = call(put(GRADING_ROLES + "/" + id), admin.token,
                Map.of("roleName", "新名" + id, "roleDesc", "新说明", "type", 2)).path("result");

        assertThat(updated.path("name").asText()).isEqualTo("新名" + id);
        Role stored = roleDao.findById(id).orElseThrow();
        assertThat(stored.getName()).isEqualTo("新名" + id);
        assertThat(stored.getRoleDesc()).isEqualTo("新说明");
        assertThat(stored.getType()).isEqualTo(1);
        assertThat(stored.getTenantId()).isEqualTo(admin.tenant.getTenantId());
    }

    @Test
    void disableTakesItsOrgRolesAlongAndEnableRestoresOnlyTheRole() throws Exception {
        Fixture admin = tenantWithUser();
        long id = gradingRole(admin);
        long orgRoleId = orgRole(admin, id);

        assertThat(call(patch(GRADING_ROLES + "/" + id + "/disable"), admin.token, null).path("result").asText()).isEqualTo("禁用成功");
        assertThat(roleDao.findById(id).orElseThrow().getStatus()).isZero();
        assertThat(roleDao.findById(orgRoleId).orElseThrow().getStatus()).isZero();

        assertThat(call(patch(GRADING_ROLES + "/" + id + "/enable"), admin.token, null).path("result").asText()).isEqualTo("启用成功");
        assertThat(roleDao.findById(id).orElseThrow().getStatus()).isEqualTo(1);
        // Enabling restores only the grading role; its org role stays at status 0 after being
        // disabled along with it.
        assertThat(roleDao.findById(orgRoleId).orElseThrow().getStatus()).isZero();
    }

    @Test
    void deleteRemovesItsOrgRolesAndOrgScope() throws Exception {
        Fixture admin = tenantWithUser();
        long id = gradingRole(admin);
        long orgRoleId = orgRole(admin, id);
        OrgStruct root = rootOrg(admin);
        // Putting the root org in the role's scope sets the org's gradingRoleId, which the delete
        // must clear.
        call(put(GRADING_ROLES + "/" + id + "/orgs"), admin.token, Map.of("orgIds", List.of(root.getOrgId())));

        assertThat(call(delete(GRADING_ROLES + "/" + id), admin.token, null).path("result").asText()).isEqualTo("删除成功");

        assertThat(roleDao.findById(id)).isEmpty();
        assertThat(roleDao.findById(orgRoleId)).isEmpty();
        assertThat(orgStructDao.findById(root.getOrgId()).orElseThrow().getGradingRoleId()).isNull();
    }

    @Test
    void usersAreBoundListedAndUnbound() throws Exception {
        Fixture admin = tenantWithUser();
        Fixture member = member(admin);
        long id = gradingRole(admin);
        String users = GRADING_ROLES + "/" + id + "/users";

        assertThat(call(post(users), admin.token, Map.of("userIds", List.of(admin.user.getId(), member.user.getId())))
                .path("result").asText()).isEqualTo("绑定成功");
        // Each binding is stored with relType 1 and the role's tenant.
        assertThat(roleUserRelDao.findByRoleId(id)).extracting(RoleUserRel::getUserId, RoleUserRel::getRelType, RoleUserRel::getTenantId)
                .containsExactlyInAnyOrder(tuple(admin.user.getId(), 1, admin.tenant.getTenantId()),
                        tuple(member.user.getId(), 1, admin.tenant.getTenantId()));
        JsonNode page = call(get(users), admin.token, null).path("result");
        assertThat(page.path("content")).extracting(user -> user.path("id").asLong())
                .containsExactlyInAnyOrder(admin.user.getId(), member.user.getId());

        // Unbinding sends the user ids as a request body on DELETE.
        assertThat(call(delete(users), admin.token, Map.of("userIds", List.of(member.user.getId()))).path("result").asText()).isEqualTo("反绑定成功");
        assertThat(roleUserRelDao.findByRoleId(id)).extracting(RoleUserRel::getUserId).containsExactly(admin.user.getId());

        // With overwrite set, the new list replaces the bindings, so the admin's binding goes and
        // only member remains.
        call(post(users), admin.token, Map.of("userIds", List.of(member.user.getId()), "overwrite", true));
        assertThat(roleUserRelDao.findByRoleId(id)).extracting(RoleUserRel::getUserId).containsExactly(member.user.getId());
    }

    @Test
    void orgScopeTakesOnlyTheTenantsOrgs() throws Exception {
        Fixture admin = tenantWithUser();
        Fixture other = tenantWithUser();
        long id = gradingRole(admin);
        OrgStruct root = rootOrg(admin);
        String orgs = GRADING_ROLES + "/" + id + "/orgs";

        // The other tenant's org is dropped without error: the call still answers success, and
        // only the admin's root is bound.
        assertThat(call(put(orgs), admin.token, Map.of("orgIds", List.of(root.getOrgId(), rootOrg(other).getOrgId())))
                .path("result").asText()).isEqualTo("操作成功");

        JsonNode bound = call(get(orgs), admin.token, null).path("result");
        assertThat(bound).extracting(org -> org.path("orgId").asLong()).containsExactly(root.getOrgId());
        assertThat(bound.path(0).path("orgName").asText()).isEqualTo(root.getOrgName());
        assertThat(bound.path(0).path("roleId").asLong()).isEqualTo(id);
        assertThat(orgStructDao.findById(rootOrg(other).getOrgId()).orElseThrow().getGradingRoleId()).isNull();

        // A body with no orgIds leaves the scope unchanged, while an explicit empty list clears
        // it.
        call(put(orgs), admin.token, Map.of());
        assertThat(call(get(orgs), admin.token, null).path("result")).hasSize(1);
        call(put(orgs), admin.token, Map.of("orgIds", List.of()));
        assertThat(call(get(orgs), admin.token, null).path("result")).isEmpty();
    }

    @Test
    void resourcesetsAreBoundAndOverwritten() throws Exception {
        Fixture admin = tenantWithUser();
        long id = gradingRole(admin);
        Resourceset first = resourceset();
        Resourceset second = resourceset();
        String resourcesets = GRADING_ROLES + "/" + id + "/resourcesets";

        assertThat(call(put(resourcesets), admin.token, Map.of("resourcesetIds", List.of(first.getResourcesetId())))
                .path("result").asText()).isEqualTo("操作成功");
        // Without overwrite a second put adds to the existing bindings, so both sets are listed
        // afterwards.
        call(put(resourcesets), admin.token, Map.of("resourcesetIds", List.of(second.getResourcesetId())));
        assertThat(call(get(resourcesets), admin.token, null).path("result")).extracting(set -> set.path("resourcesetId").asLong())
                .containsExactlyInAnyOrder(first.getResourcesetId(), second.getResourcesetId());

        // With overwrite, the given list replaces all earlier bindings.
        call(put(resourcesets), admin.token, Map.of("resourcesetIds", List.of(second.getResourcesetId()), "overwrite", true));
        assertThat(call(get(resourcesets), admin.token, null).path("result")).extracting(set -> set.path("resourcesetId").asLong())
                .containsExactly(second.getResourcesetId());
    }

    @Test
    void callersWithoutAdminOrGradingRoleAreRefused() throws Exception {
        Fixture admin = tenantWithUser();
        long id = gradingRole(admin);
        Fixture manager = member(admin);
        Fixture plain = member(admin);
        // plain is bound to no role, so the read endpoints refuse it as well.
        plain.token = login(plain.username, PASSWORD);
        call(post(GRADING_ROLES + "/" + id + "/users"), admin.token, Map.of("userIds", List.of(manager.user.getId())));
        manager.token = login(manager.username, PASSWORD);

        assertThat(forbidden(get(GRADING_ROLES), plain.token, null)).isEqualTo(FORBIDDEN);
        assertThat(forbidden(get(GRADING_ROLES + "/" + id + "/orgs"), plain.token, null)).isEqualTo(FORBIDDEN);

        // A bound manager may read the role and its resourcesets, but the calls after this are
        // refused.
        assertThat(call(get(GRADING_ROLES + "/" + id), manager.token, null).path("result").path("id").asLong()).isEqualTo(id);
        assertThat(call(get(GRADING_ROLES + "/" + id + "/resourcesets"), manager.token, null).path("result")).isEmpty();
        assertThat(forbidden(post(GRADING_ROLES), manager.token, role("g" + unique()))).isEqualTo(FORBIDDEN);
        assertThat(forbidden(patch(GRADING_ROLES + "/" + id + "/disable"), manager.token, null)).isEqualTo(FORBIDDEN);
        assertThat(forbidden(get(GRADING_ROLES + "/" + id + "/users"), manager.token, null)).isEqualTo(FORBIDDEN);
        assertThat(forbidden(post(GRADING_ROLES + "/" + id + "/users"), manager.token, Map.of("userIds", List.of(plain.user.getId()))))
                .isEqualTo(FORBIDDEN);
        // The refused calls changed nothing: the role is still enabled and still bound only to
        // manager.
        assertThat(roleDao.findById(id).orElseThrow().getStatus()).isEqualTo(1);
        assertThat(roleUserRelDao.findByRoleId(id)).extracting(RoleUserRel::getUserId).containsExactly(manager.user.getId());
    }

    @Test
    void badInputIsRefused() throws Exception {
        Fixture admin = tenantWithUser();
        Fixture other = tenantWithUser();
        long id = gradingRole(admin);
        Role existing = roleDao.findById(id).orElseThrow();
        long orgRoleId = orgRole(admin, id);
        long othersRole = gradingRole(other);

        assertThat(refusal(post(GRADING_ROLES), admin.token, role(existing.getCode()))).isEqualTo("角色代码已存在!");
        Map<String, Object> sameName = role("g" + unique());
        sameName.put("roleName", existing.getName());
        assertThat(refusal(post(GRADING_ROLES), admin.token, sameName)).isEqualTo("角色名称已存在!");
        // A blank role code is stopped by request validation with a 400, before any service
        // message.
        perform(post(GRADING_ROLES), admin.token, role(" ")).andExpect(status().isBadRequest());

        // An org role's id passed to the grading endpoints is refused for being the wrong type,
        // not reported as missing.
        assertThat(refusal(get(GRADING_ROLES + "/" + orgRoleId), admin.token, null)).isEqualTo("角色(" + orgRoleId + ")不是分级管理角色");
        assertThat(refusal(put(GRADING_ROLES + "/" + orgRoleId), admin.token, Map.of("roleName", "x"))).isEqualTo("角色(" + orgRoleId + ")不是分级管理角色");
        // Another tenant's role is reported as not found rather than forbidden.
        assertThat(refusal(get(GRADING_ROLES + "/" + othersRole), admin.token, null)).isEqualTo("未找到角色实体");
        assertThat(refusal(delete(GRADING_ROLES + "/" + othersRole), admin.token, null)).isEqualTo("未找到角色实体");
        assertThat(refusal(post(GRADING_ROLES + "/" + id + "/users"), admin.token, Map.of())).isEqualTo("参数缺少用户id集合");

        // Binding a user to the org role is enough to block deleting its grading role, and the
        // message names the org role.
        call(post(CURRENT + "/org-roles/" + orgRoleId + "/users"), admin.token, Map.of("userIds", List.of(admin.user.getId())));
        assertThat(refusal(delete(GRADING_ROLES + "/" + id), admin.token, null)).isEqualTo("已经关联用户的角色(" + orgRoleId + ")不能删除");
        assertThat(roleDao.findById(id)).isPresent();
        call(post(GRADING_ROLES + "/" + id + "/users"), admin.token, Map.of("userIds", List.of(admin.user.getId())));
        // Once the grading role has its own user, the message names the grading role even though
        // the org role is still bound, so the role's own users are checked first.
        assertThat(refusal(delete(GRADING_ROLES + "/" + id), admin.token, null)).isEqualTo("已经关联用户的角色(" + id + ")不能删除");
    }
}
