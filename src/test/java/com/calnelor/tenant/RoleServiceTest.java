/*
 * Covers role handling in the service layer. Tenant roles are created with resource sets and
 * resources, then updated, bound to users, exported, disabled and deleted. System roles are copied
 * into chosen tenants, role templates are copied between tenants, and preset roles tied to a
 * service package become visible to tenants created with that package. The DAOs are used beside
 * the services to read or remove relation rows directly, so assertions check the stored links and
 * not only what the services return. Invalid input is checked by exact message, often by fixing
 * one field at a time so each check reaches the next validation.
 */
package com.calnelor.tenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.TenantModel;
import com.calnelor.business.tenant.service.PreRoleService;
import com.calnelor.business.tenant.service.RoleService;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleResourcesetRelDao;
import com.calnelor.dao.RoleServicePackageRelDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.domain.tenant.PreRoleDTO;
import com.calnelor.domain.tenant.RoleExportDto;
import com.calnelor.domain.tenant.RoleRelAccountExportDto;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleResourcesetRel;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.support.TransactionTemplate;

class RoleServiceTest extends TenantTestSupport {

    @Autowired
    private RoleService roleService;
    @Autowired
    private PreRoleService preRoleService;
    @Autowired
    private RoleDao roleDao;
    @Autowired
    private RoleUserRelDao roleUserRelDao;
    @Autowired
    private RoleResourcesetRelDao roleResourcesetRelDao;
    @Autowired
    private RoleServicePackageRelDao roleServicePackageRelDao;
    /**
     * Used in the template-copy step so that loading the template role and copying it run in one
     * transaction.
     */
    @Autowired
    private TransactionTemplate transaction;

    /**
     * Turns the varargs ids into an immutable list and sets the overwrite flag, which decides
     * whether the bound sets replace or are added to the existing ones.
     */
    private static RoleModel.Request.BindResourceSets bindResourceSets(boolean overwrite, Long... ids) {
        RoleModel.Request.BindResourceSets bind = new RoleModel.Request.BindResourceSets();
        bind.setResourcesetIds(List.of(ids));
        bind.setOverwrite(overwrite);
        return bind;
    }

    private List<Long> resourcesetIds(Long roleId) {
        // Reads the stored role-to-set links straight from the DAO, keeping the getter name as it
        // is, so the checks do not depend on how the service assembles a role.
        return roleResourcesetRelDao.findByRoleId(roleId).stream().map(RoleResourcesetRel::getResousesetId).toList();
    }

    @Test
    void roleCreateBindFindUpdateAndDelete() throws Exception {
        Fixture fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        Resourceset first = resourcesetWithResource();
        Resourceset second = resourcesetWithResource();
        // This resource sits in its own app and is bound to the role directly, not through a
        // resource set.
        Resource own = resource(app().getAppId());
        RoleModel.Request.Create create = roleCreate(tenantId);
        create.setBindResourceSets(bindResourceSets(false, first.getResourcesetId()));
        ResourcesetModel.Request.BindResources bindResources = new ResourcesetModel.Request.BindResources();
        bindResources.setResourceIds(List.of(own.getResourceId()));
        create.setBindResources(bindResources);
        Role role = roleService.create(create);
        // Roles made by create come back with type 0. The preset roles later have type 3, and
        // system roles are refused for deletion.
        assertThat(role.getType()).isZero();

        Role found = roleService.findByTenantId(tenantId, role.getId());
        assertThat(found.getName()).isEqualTo(create.getRoleName());
        // Two resource sets are expected even though the request named only one. The directly
        // bound resource is read back on its own.
        assertThat(found.getResourcesets()).hasSize(2);
        assertThat(found.getResources()).extracting(r -> ((Resource) r).getResourceId()).containsExactly(own.getResourceId());

        RoleModel.Request.Save update = new RoleModel.Request.Save();
        update.setRoleName(create.getRoleName() + "改");
        // With overwrite true, the stored links end up holding only the second set, and nothing
        // bound at creation remains.
        update.setBindResourceSets(bindResourceSets(true, second.getResourcesetId()));
        roleService.updateByTenantId(tenantId, role.getId(), update);
        assertThat(roleService.findById(role.getId()).getName()).isEqualTo(create.getRoleName() + "改");
        assertThat(resourcesetIds(role.getId())).containsExactly(second.getResourcesetId());

        User other = member(fixture).user;
        RoleModel.Request.BindUsers bindUsers = new RoleModel.Request.BindUsers();
        bindUsers.setUserIds(List.of(fixture.user.getId(), other.getId()));
        // Binds both the fixture's user and a second member of the same tenant, which is what
        // gives the user count of 2 checked further down.
        roleService.bindUsers(tenantId, role.getId(), bindUsers, 0);
        assertThat(roleService.listRoleUserRel(tenantId, role.getId(), null)).extracting(RoleUserRel::getUserId)
                .containsExactlyInAnyOrder(fixture.user.getId(), other.getId());
        assertThat(roleService.listByUserId(other.getId())).extracting(Role::getId).containsExactly(role.getId());
        RoleModel.Request.Query query = new RoleModel.Request.Query();
        query.setTenantId(tenantId);
        query.setRoleName(create.getRoleName());
        // Filtering the page by the role's name must return just this role, with userCnt counting
        // its two bound users.
        assertThat(roleService.page(query, PageRequest.of(0, 10)).getContent()).singleElement()
                .satisfies(r -> assertThat(r.getUserCnt()).isEqualTo(2L));
        RoleModel.Request.Export export = new RoleModel.Request.Export();
        export.setRoleIds(Set.of(role.getId()));
        // The export reflects the state after the overwrite, so only the second set's code
        // appears.
        assertThat(roleService.findRolesResourcesetRel(tenantId, export)).extracting(RoleExportDto::getResourcesetCode)
                .containsExactly(second.getResourcesetCode());
        assertThat(roleService.findRolesRelAccount(tenantId, export)).extracting(RoleRelAccountExportDto::getUserCode)
                .containsExactlyInAnyOrder(fixture.user.getUserCode(), other.getUserCode());

        // A disabled role no longer appears in the user's role list. It is enabled again before
        // the deletion checks.
        roleService.disable(role.getId());
        assertThat(roleService.listByUserId(other.getId())).isEmpty();
        roleService.enable(role.getId());

        // Deletion is refused while users are still bound. Both users have to be unbound first.
        assertThatThrownBy(() -> roleService.deleteByTenantIdAndId(tenantId, role.getId()))
                .hasMessage("已经关联用户的角色(" + role.getId() + ")不能删除");
        RoleModel.Request.UnbindUsers unbind = new RoleModel.Request.UnbindUsers();
        unbind.setUserIds(Set.of(fixture.user.getId(), other.getId()));
        roleService.unbindUsers(tenantId, role.getId(), unbind);
        roleService.deleteByTenantIdAndId(tenantId, role.getId());
        assertThat(roleDao.existsById(role.getId())).isFalse();
        // Deleting the role also removes its resource-set links, so no orphan relation rows are
        // left.
        assertThat(roleResourcesetRelDao.findByRoleId(role.getId())).isEmpty();
    }

    @Test
    void badRoleInputIsRefused() throws Exception {
        Fixture fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        Role role = roleService.create(roleCreate(tenantId));

        // A single request is reused. Each step fixes the previous fault, so the next create
        // reaches the next check: blank code, then missing tenant, then duplicate code, then
        // duplicate name.
        RoleModel.Request.Create create = roleCreate(tenantId);
        create.setRoleCode(" ");
        assertThatThrownBy(() -> roleService.create(create)).hasMessage("角色代码或者名称不能为空!");
        // The code now duplicates an existing role's code, but the tenant is missing, and the
        // tenant message comes first. So the tenant check runs before the uniqueness check.
        create.setRoleCode(role.getCode());
        create.setTenantId(null);
        assertThatThrownBy(() -> roleService.create(create)).hasMessage("角色租户不能为空!");
        create.setTenantId(tenantId);
        assertThatThrownBy(() -> roleService.create(create)).hasMessage("角色代码已存在!");
        create.setRoleCode("role" + unique());
        create.setRoleName(role.getName());
        assertThatThrownBy(() -> roleService.create(create)).hasMessage("角色名称已存在!");

        // A missing id gives a message that includes the id, while a lookup in the wrong tenant
        // gives a message without it.
        assertThatThrownBy(() -> roleService.findById(-1L)).hasMessage("未找到角色实体(-1)");
        assertThatThrownBy(() -> roleService.findByTenantId(tenantId + 1, role.getId())).hasMessage("未找到角色实体");
        // A status change under the wrong tenant, tenantId + 1, does not find the role.
        assertThatThrownBy(() -> roleService.updateStatus(tenantId + 1, role.getId(), 0)).hasMessage("找不到角色实体(" + role.getId() + ")");
        // A null list of user ids is refused before any binding happens.
        assertThatThrownBy(() -> roleService.bindUsers(tenantId, role.getId(), null, false, 0)).hasMessage("参数缺少用户id集合");
        RoleModel.Request.SysCreate sysCreate = new RoleModel.Request.SysCreate();
        sysCreate.setTenantIds(Set.of(tenantId));
        // A system role with tenants but no resource sets is refused. The next call sets resource
        // sets and drops the tenants to reach the tenant check.
        assertThatThrownBy(() -> roleService.sysSave(sysCreate)).hasMessage("绑定资源集为空");
        sysCreate.setTenantIds(null);
        sysCreate.setResourcesetIds(Set.of(1L));
        assertThatThrownBy(() -> roleService.sysSave(sysCreate)).hasMessage("绑定租户信息为空");
    }

    @Test
    void systemRolesAndTemplatesReachTenants() throws Exception {
        Fixture fixture = tenantWithUser();
        Fixture other = tenantWithUser();
        Resourceset resourceset = resourcesetWithResource();
        RoleModel.Request.SysCreate sysCreate = new RoleModel.Request.SysCreate();
        sysCreate.setRoleName("系统角色" + unique());
        sysCreate.setStatus(1);
        sysCreate.setTenantIds(Set.of(fixture.tenant.getTenantId(), other.tenant.getTenantId()));
        sysCreate.setResourcesetIds(Set.of(resourceset.getResourcesetId()));
        // sysSave places a copy of the system role in every listed tenant. Each copy points back
        // through fromRoleId.
        roleService.sysSave(sysCreate);
        Role copy = roleDao.findByListTenantIdAndName(fixture.tenant.getTenantId(), sysCreate.getRoleName()).get(0);
        Role system = roleService.sysInfo(copy.getFromRoleId());
        // The system role itself is kept under tenant id 0, and it reports the tenants and
        // resource sets it was given.
        assertThat(system.getTenantId()).isZero();
        assertThat(system.getTenantIds()).containsExactlyInAnyOrder(fixture.tenant.getTenantId(), other.tenant.getTenantId());
        assertThat(system.getResourcesetIds()).containsExactly(resourceset.getResourcesetId());
        assertThat(resourcesetIds(copy.getId())).containsExactly(resourceset.getResourcesetId());
        // Inside a tenant, the copy shares the system role's code, so looking up by code finds the
        // copy.
        assertThat(roleService.findIdByTenantIdAndCode(fixture.tenant.getTenantId(), system.getCode())).isEqualTo(copy.getId());

        sysCreate.setRoleName(sysCreate.getRoleName() + "改");
        sysCreate.setTenantIds(Set.of(other.tenant.getTenantId()));
        // The create request is reused as the update body, with a new name and only the other
        // tenant. The tenant list shrinks to that tenant, and that tenant's copy takes the new
        // name.
        roleService.sysUpdate(system.getId(), sysCreate);
        assertThat(roleService.sysInfo(system.getId()).getTenantIds()).containsExactly(other.tenant.getTenantId());
        assertThat(roleService.findByTenantIdAndFromRoleId(other.tenant.getTenantId(), system.getId()))
                .singleElement().satisfies(r -> assertThat(r.getName()).isEqualTo(sysCreate.getRoleName()));
        assertThatThrownBy(() -> roleService.deleteById(system.getId())).hasMessage("系统角色不能删除");

        Role template = roleService.create(roleCreate(fixture.tenant.getTenantId()));
        roleService.bindResourceSets(template.getId(), bindResourceSets(false, resourceset.getResourcesetId()));
        // Loading the template and copying it happen inside one transaction, so the entity passed
        // in is still managed while copyRoleTempates reads it.
        Set<Role> copied = transaction.execute(status -> roleService.copyRoleTempates(other.tenant.getTenantId(),
                List.of(roleDao.findById(template.getId()).orElseThrow())));
        assertThat(copied).singleElement().satisfies(r -> {
            assertThat(r.getTenantId()).isEqualTo(other.tenant.getTenantId());
            // The copy keeps the template's code and resource-set link but belongs to the other
            // tenant.
            assertThat(r.getCode()).isEqualTo(template.getCode());
            assertThat(resourcesetIds(r.getId())).containsExactly(resourceset.getResourcesetId());
        });

        RoleModel.Request.BindResourceSet known = new RoleModel.Request.BindResourceSet();
        known.setTenantId(fixture.tenant.getTenantId());
        known.setRoleCode(template.getCode());
        // A new resource set is bound by tenant and role code instead of by role id.
        known.setResourceSetId(resourcesetWithResource().getResourcesetId());
        RoleModel.Request.BindResourceSet unknown = new RoleModel.Request.BindResourceSet();
        unknown.setTenantId(fixture.tenant.getTenantId());
        unknown.setRoleCode("none" + unique());
        // Each batch item comes back with its own result flag and message. The known code succeeds
        // with no message, and the unknown code fails on the role lookup, so one bad item does not
        // stop the others.
        assertThat(roleService.bindResourceSets(List.of(known, unknown)).getData())
                .extracting(RoleModel.Request.BindResourceSet::isResult, RoleModel.Request.BindResourceSet::getMsg)
                .containsExactly(org.assertj.core.groups.Tuple.tuple(true, null), org.assertj.core.groups.Tuple.tuple(false, "没有返现角色"));
        // The template now has its original set plus the one added by code.
        assertThat(resourcesetIds(template.getId())).contains(known.getResourceSetId()).hasSize(2);
    }

    @Test
    void presetRolesOfServicePackages() throws Throwable {
        Resourceset resourceset = resourcesetWithResource();
        ServicePackage servicePackage = servicePackage(resourceset.getResourcesetId());
        Fixture admin = tenantWithUser();
        RoleModel.Request.PreCreate preCreate = new RoleModel.Request.PreCreate();
        preCreate.setRoleCode("pre" + unique());
        preCreate.setRoleName("预置角色" + unique());
        preCreate.setStatus(1);
        preCreate.setServicePackageId(servicePackage.getServicePackageId());
        preCreate.setBindResourceSets(bindResourceSets(false, resourceset.getResourcesetId()));
        // The admin user's id is passed as the acting user. The preset role is stored under
        // PER_TENANT_ID with type 3, separate from any real tenant.
        Role preRole = preRoleService.bindServicePackageRole(preCreate, admin.user.getId());
        assertThat(preRole.getTenantId()).isEqualTo(PreRoleService.PER_TENANT_ID);
        assertThat(preRole.getType()).isEqualTo(3);
        assertThat(resourcesetIds(preRole.getId())).containsExactly(resourceset.getResourcesetId());

        RoleModel.Request.Query query = new RoleModel.Request.Query();
        query.setRoleCode(preCreate.getRoleCode());
        // The preset-role page fills in the package name and the name of the package's app on each
        // row.
        Page<Role> page = roleService.preRolePage(query, PageRequest.of(0, 10, Sort.by("createTime")));
        assertThat(page.getContent()).singleElement().satisfies(r -> {
            assertThat(r.getId()).isEqualTo(preRole.getId());
            assertThat(r.getName()).isEqualTo(preCreate.getRoleName());
            assertThat(r.getServicePackageName()).isEqualTo(servicePackage.getServicePackageName());
            assertThat(r.getAppName()).isEqualTo(appDao.findById(servicePackage.getAppId()).orElseThrow().getAppName());
        });
        RoleModel.Request.PreRoleQuery adminQuery = new RoleModel.Request.PreRoleQuery();
        adminQuery.setServicePackageId(servicePackage.getServicePackageId());
        assertThat(preRoleService.queryPreRoleListByAdmin(adminQuery, PageRequest.of(0, 10)).getContent())
                .extracting(PreRoleDTO::getId, PreRoleDTO::getServicePackageName)
                .containsExactly(org.assertj.core.groups.Tuple.tuple(preRole.getId(), servicePackage.getServicePackageName()));

        TenantModel.Request.Create create = tenantCreate();
        create.setCompany(company());
        create.setPackageIds(Set.of(servicePackage.getServicePackageId()));
        // Creating a tenant with this package is what makes the preset role reach it, as the
        // visibility checks show.
        TenantModel.Response.CreateResult<?, ?, ?, ?, ?, ?> created = tenantService.create(create);
        Tenant tenant = created.getTenant();
        User user = (User) created.getUser();
        // isVisiable returns 1 for the tenant created with the package and 0 for the admin's
        // tenant, which was created without it.
        assertThat(preRoleService.isVisiable(tenant.getTenantId(), preRole.getId())).isEqualTo(1);
        assertThat(preRoleService.isVisiable(admin.tenant.getTenantId(), preRole.getId())).isZero();
        assertThat(preRoleService.queryPreRoleListByTenantId(tenant.getTenantId(), null, null, null, PageRequest.of(0, 10)).getContent())
                .extracting(PreRoleDTO::getId).containsExactly(preRole.getId());
        // The preset role is returned with the flag false before any binding, and with true once
        // the user is bound.
        assertThat(preRoleService.queryUserPreRole(tenant.getTenantId(), user.getId(), false)).containsExactly(preRole.getId());
        roleService.bindUsers(preRole.getId(), List.of(user.getId()), false);
        assertThat(preRoleService.queryUserPreRole(tenant.getTenantId(), user.getId(), true)).containsExactly(preRole.getId());
        // checkUser keeps only ids of users in the given tenant, so the admin's user, who is in
        // another tenant, is dropped.
        assertThat(preRoleService.checkUser(List.of(user.getId(), admin.user.getId()), tenant.getTenantId())).containsExactly(user.getId());

        IllegalStateException refused = new IllegalStateException("refused");
        // When the predicate rejects the role, the exception passed in is thrown as it is, so the
        // test checks that it is the very same instance.
        assertThatThrownBy(() -> preRoleService.updatePreRoleStatus(preRole.getId(), 0, r -> false, refused)).isSameAs(refused);
        // A predicate that accepts type 3 lets the status change to 0.
        preRoleService.updatePreRoleStatus(preRole.getId(), 0, r -> r.getType() == 3, refused);
        assertThat(roleDao.findById(preRole.getId()).orElseThrow().getStatus()).isZero();

        assertThatThrownBy(() -> preRoleService.delete(preRole.getId())).hasMessage("已经关联用户的角色(" + preRole.getId() + ")不能删除");
        // The user links are removed directly through the DAO, since the preset role's delete is
        // refused while any remain.
        roleUserRelDao.deleteByRoleId(preRole.getId());
        preRoleService.delete(preRole.getId());
        assertThat(roleDao.existsById(preRole.getId())).isFalse();
        // Deleting the preset role also removes its service-package relation rows, which this
        // query by roleId confirms.
        assertThat(roleServicePackageRelDao.findAll((root, q, b) -> b.equal(root.get("roleId"), preRole.getId()))).isEmpty();
    }

    @Test
    void badPresetRoleInputIsRefused() throws Exception {
        Resourceset resourceset = resourcesetWithResource();
        // This package has no resource sets, which sets up the second refusal below.
        ServicePackage empty = servicePackage();
        Fixture fixture = tenantWithUser();
        RoleModel.Request.PreCreate preCreate = new RoleModel.Request.PreCreate();
        preCreate.setRoleCode("pre" + unique());
        preCreate.setRoleName("预置角色" + unique());
        preCreate.setServicePackageId(empty.getServicePackageId());
        // The first check is on the request: no resource sets were chosen.
        assertThatThrownBy(() -> preRoleService.bindServicePackageRole(preCreate, fixture.user.getId())).hasMessage("所选择的功能集不能为空");
        preCreate.setBindResourceSets(bindResourceSets(false, resourceset.getResourcesetId()));
        // With a set chosen, the refusal moves on to the package, which has no sets. No preset
        // role row is left behind under that code.
        assertThatThrownBy(() -> preRoleService.bindServicePackageRole(preCreate, fixture.user.getId())).hasMessage("该资源包下功能集为空");
        assertThat(roleDao.findByListTenantIdAndCode(PreRoleService.PER_TENANT_ID, preCreate.getRoleCode())).isEmpty();

        Role plain = roleService.create(roleCreate(fixture.tenant.getTenantId()));
        // preRoleService.delete accepts only preset roles; an ordinary tenant role is refused.
        assertThatThrownBy(() -> preRoleService.delete(plain.getId())).hasMessage("只能删除预置角色");
        // A null admin query is refused instead of listing every preset role.
        assertThatThrownBy(() -> preRoleService.queryPreRoleListByAdmin(null, PageRequest.of(0, 10))).hasMessage("无效查询参数");
    }
}
