/*
 * Calls UserService directly, then reads back through the DAOs and Redis what each call stored:
 * users, accounts, org, role and app links, user tags, locks and cached logins. Every test builds
 * its own tenant fixture, and cross-tenant cases add a second one, so no test relies on another's
 * rows. The service's long positional flag lists are judged only by their stored effect, such as
 * an overwrite flag that replaces links rather than adding to them. The URI authorization test
 * wires resource, resource set, role and service API together row by row, then flips the answer by
 * binding and unbinding the role.
 */
package com.calnelor.user;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.ResourceApiRelDao;
import com.calnelor.dao.ResourceDao;
import com.calnelor.dao.ResourcesetDao;
import com.calnelor.dao.ResourcesetResourceRelDao;
import com.calnelor.dao.RoleResourcesetRelDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.ServiceApiDao;
import com.calnelor.dao.UserAppDao;
import com.calnelor.dao.UserDao;
import com.calnelor.dao.UserTagDao;
import com.calnelor.domain.account.AccountType;
import com.calnelor.domain.tenant.TenantManagerDto;
import com.calnelor.domain.user.UserExportDto;
import com.calnelor.entity.App;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Resource;
import com.calnelor.entity.ResourceApiRel;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ResourcesetResourceRel;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleResourcesetRel;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.ServiceApi;
import com.calnelor.entity.User;
import com.calnelor.entity.UserApp;
import com.calnelor.tenant.security.core.domain.OrgType;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.bind.annotation.RequestMethod;

class UserServiceTest extends UserApiTest {

    @Autowired
    UserDao userDao;
    @Autowired
    UserAppDao userAppDao;
    @Autowired
    UserTagDao userTagDao;
    @Autowired
    RoleUserRelDao roleUserRelDao;
    @Autowired
    OrgUserRelDao orgUserRelDao;
    /**
     * String-typed Redis access, used for the create lock and the cached login keys.
     */
    @Autowired
    StringRedisTemplate stringRedisTemplate;
    @Autowired
    ResourceDao resourceDao;
    @Autowired
    ResourcesetDao resourcesetDao;
    @Autowired
    ResourcesetResourceRelDao resourcesetResourceRelDao;
    @Autowired
    RoleResourcesetRelDao roleResourcesetRelDao;
    @Autowired
    ServiceApiDao serviceApiDao;
    @Autowired
    ResourceApiRelDao resourceApiRelDao;
    /**
     * Used only to run getExportData inside a transaction.
     */
    @Autowired
    PlatformTransactionManager transactionManager;

    @Test
    void saveCreatesTheUserWithAccountRelationsAndTagsAndUpdateOverwritesThem() throws Exception {
        Fixture fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        // The child org exists before the save, so the cascade from the root can reach it.
        OrgStruct root = rootOrg(fixture);
        OrgStruct child = childOrg(tenantId, root);
        Role role = role(tenantId);
        App app = app();
        String suffix = unique();
        AccountModel.Request.Create account = new AccountModel.Request.Create();
        account.setUsername("s" + suffix);
        account.setPassword(PASSWORD);
        UserModel.Request.Create create = new UserModel.Request.Create();
        create.setAccount(account);
        create.setType(AccountType.OTHER);
        create.setUserCode("s" + suffix);
        create.setUserName("保存" + suffix);
        create.setStatus(1);
        create.setOrgIds(Set.of(root.getOrgId()));
        create.setRoleIds(Set.of(role.getId()));
        create.setAppIds(Set.of(app.getAppId()));
        create.setInvoiceType("s,c");

        // Org id 0, last flag true and the others false. The single Create yields one entry in the
        // result map.
        UserModel.Request.SaveUserOutput<?, ?, ?, ?> output = userService.save(tenantId, 0L, List.of(create), false, false, false, false, false, true);
        User user = (User) output.getUserResultMap().values().iterator().next().getUser();
        User stored = userDao.findById(user.getId()).orElseThrow();
        assertThat(stored.getTenantId()).isEqualTo(tenantId);
        // The stored username is the tenant code followed by the requested name: tenant code T9
        // and suffix 123 give T9s123.
        assertThat(accountDao.findById(stored.getAccountId()).orElseThrow().getUsername()).isEqualTo(fixture.tenant.getTenantCode() + "s" + suffix);
        // Only the root was requested, yet the user also lands in the child org under it.
        assertThat(orgUserRelDao.findOrgIdsByUserId(user.getId())).as("cascaded to the child").containsExactlyInAnyOrder(root.getOrgId(), child.getOrgId());
        assertThat(roleUserRelDao.findByUserId(user.getId())).extracting(RoleUserRel::getRoleId).containsExactly(role.getId());
        assertThat(userAppDao.findByUserId(user.getId())).extracting(UserApp::getAppId).containsExactly(app.getAppId());
        assertThat(userService.getUserTag(user.getId(), "invoiceType")).isEqualTo("s,c");

        // A Save replaces rather than merges. The child-only org set drops the root, the empty app
        // set clears the apps, and the unset invoice type empties the tag.
        UserModel.Request.Save update = new UserModel.Request.Save();
        update.setUserName("改名" + suffix);
        update.setUserCode("s" + suffix);
        update.setStatus(1);
        update.setOrgIds(Set.of(child.getOrgId()));
        update.setAppIds(Set.of());
        userService.update(user.getId(), update);
        assertThat(userDao.findById(user.getId()).orElseThrow().getUserName()).isEqualTo("改名" + suffix);
        assertThat(orgUserRelDao.findOrgIdsByUserId(user.getId())).containsExactly(child.getOrgId());
        assertThat(userAppDao.findByUserId(user.getId())).isEmpty();
        assertThat(userService.getUserTag(user.getId(), "invoiceType")).isEmpty();

        // With the role rows deleted, a save carrying only the user id must not bring back the
        // role from the first save.
        roleUserRelDao.deleteAll(roleUserRelDao.findByUserId(user.getId()));
        UserModel.Request.Update again = new UserModel.Request.Update();
        again.setUserId(user.getId());
        userService.save(tenantId, 0L, List.of(again), false, false, false, false, false, false);
        assertThat(roleUserRelDao.findByUserId(user.getId())).as("the first save's role row is not saved again").isEmpty();
    }

    @Test
    void saveWithOrgStructTellsTagOverwriteFromAppOverwrite() throws Exception {
        Fixture fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        long userId = fixture.user.getId();
        App app = app();
        // Sets up an app link and a tag so the next save can show which of the two it rewrites.
        userService.bindApps(userId, Set.of(app.getAppId()), false, true);
        userService.saveUserTags(userId, "p", null, null, null, false);

        UserModel.Request.Update update = new UserModel.Request.Update();
        update.setUserId(userId);
        update.setAppIds(Set.of());
        // The org-struct overload with only the third flag true. The tags are rewritten from the
        // request, which has none, while the empty app set leaves the app link in place.
        userService.save(tenantId, rootOrg(fixture), update, false, false, true, false, false, false);
        assertThat(userService.getUserTag(userId, "invoiceType")).as("tags overwritten").isEmpty();
        assertThat(userAppDao.findByUserId(userId)).as("apps kept").extracting(UserApp::getAppId).containsExactly(app.getAppId());
    }

    @Test
    void saveRefusesBadInput() throws Exception {
        Fixture fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        // An empty request list is refused outright.
        assertThatThrownBy(() -> userService.save(tenantId, 0L, List.of(), false, false, false, false, false, false))
                .hasMessage("没有有效报文");
        // A Save that reuses the fixture user's code in the same tenant is refused as a duplicate.
        // The same request is then sent with a negative tenant id through the org-struct overload.
        UserModel.Request.Save save = new UserModel.Request.Save();
        save.setTenantId(tenantId);
        save.setUserCode(fixture.user.getUserCode());
        assertThatThrownBy(() -> userService.save(tenantId, 0L, List.of(save), false, false, false, false, false, false))
                .hasMessage("重复的用户code(" + fixture.user.getUserCode() + ")");
        assertThatThrownBy(() -> userService.save(-7L, rootOrg(fixture), save, false, false, false, false, false, false))
                .hasMessage("不合法的租户id(-7)");
    }

    @Test
    void updateStatusStoresTheStatus() throws Exception {
        Fixture fixture = tenantWithUser();
        // The tenant-scoped overload and the user-only overload both write the status. The
        // tenant-scoped one refuses a tenant the user is not in and names both ids.
        userService.updateStatus(fixture.tenant.getTenantId(), fixture.user.getId(), 2);
        assertThat(userDao.findById(fixture.user.getId()).orElseThrow().getStatus()).isEqualTo(2);
        userService.updateStatus(fixture.user.getId(), 1);
        assertThat(userDao.findById(fixture.user.getId()).orElseThrow().getStatus()).isEqualTo(1);
        assertThatThrownBy(() -> userService.updateStatus(fixture.tenant.getTenantId() + 1, fixture.user.getId(), 2))
                .hasMessage("未找到用户实体(tenantId:" + (fixture.tenant.getTenantId() + 1) + ", userId:" + fixture.user.getId() + ")");
    }

    @Test
    void bindAndUnbindRolesOrgsAndApps() throws Exception {
        Fixture fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        long userId = fixture.user.getId();
        Role first = role(tenantId);
        Role second = role(tenantId);
        // An eighth argument of false adds roles. The check uses contains rather than
        // containsExactly because the fixture user already holds a role, the admin role the export
        // test shows.
        userService.bindRoles(tenantId, null, userId, List.of(first.getId(), second.getId()), null, null, null, false, true, false);
        assertThat(roleUserRelDao.findByUserId(userId)).extracting(RoleUserRel::getRoleId).contains(first.getId(), second.getId());
        // An eighth argument of true replaces the set, so only the second role remains.
        userService.bindRoles(tenantId, null, userId, List.of(second.getId()), null, null, null, true, true, false);
        assertThat(roleUserRelDao.findByUserId(userId)).extracting(RoleUserRel::getRoleId).contains(second.getId()).doesNotContain(first.getId());
        userService.unbindRoles(tenantId, userId, List.of(second.getId()));
        assertThat(roleUserRelDao.findByUserId(userId)).extracting(RoleUserRel::getRoleId).doesNotContain(second.getId());

        OrgStruct root = rootOrg(fixture);
        OrgStruct child = childOrg(tenantId, root);
        // A fifth argument of true replaces the user's orgs, so whatever orgs the fixture user had
        // are gone and only the child remains.
        userService.bindOrgs(tenantId, userId, List.of(child.getOrgId()), null, true, true, false);
        assertThat(orgUserRelDao.findOrgIdsByUserId(userId)).containsExactly(child.getOrgId());
        userService.unbindOrgs(tenantId, userId, null, List.of(child.getOrgId()));
        assertThat(orgUserRelDao.findOrgIdsByUserId(userId)).isEmpty();

        App app = app();
        // A third argument of false adds the app. A value of true with an empty list then clears
        // every app link.
        userService.bindApps(userId, List.of(app.getAppId()), false, true);
        assertThat(userAppDao.findByUserId(userId)).extracting(UserApp::getAppId).containsExactly(app.getAppId());
        userService.bindApps(userId, List.of(), true, true);
        assertThat(userAppDao.findByUserId(userId)).isEmpty();
    }

    @Test
    void bindingRefusesForeignRolesMissingAppsAndOtherTenantsUsers() throws Exception {
        Fixture fixture = tenantWithUser();
        Fixture other = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        long userId = fixture.user.getId();
        Role foreign = role(other.tenant.getTenantId());
        // The role's tenant differs from the user's, so the bind is refused with both tenants and
        // both ids named.
        assertThatThrownBy(() -> userService.bindRoles(tenantId, null, userId, List.of(foreign.getId()), null, null, null, false, true, false))
                .hasMessage("用户(" + userId + ")所在租户(" + tenantId + ")和角色(" + foreign.getId() + ")所在租户(" + other.tenant.getTenantId() + ")不一致");
        assertThatThrownBy(() -> userService.bindApps(userId, List.of(-5L), false, true))
                .hasMessage("数据库中不存在应用(id:-5)");
        // The user exists, but not in the other tenant, so bindOrgs refuses with the lookup
        // message naming that tenant.
        assertThatThrownBy(() -> userService.bindOrgs(other.tenant.getTenantId(), userId, List.of(rootOrg(fixture).getOrgId()), null, false, true, false))
                .hasMessage("未找到用户实体(tenantId:" + other.tenant.getTenantId() + ", userId:" + userId + ")");
        // The refused bind leaves no row for the foreign role.
        assertThat(roleUserRelDao.findByUserId(userId)).extracting(RoleUserRel::getRoleId).doesNotContain(foreign.getId());
    }

    @Test
    void batchCreateMakesAccountAndUserAndReusesThem() throws Exception {
        Fixture fixture = tenantWithUser();
        UserModel.Request.BatchSave save = batchSave(fixture.tenant.getTenantId());
        // The phone sent as userNumber becomes the new account's telPhone. A second batch with the
        // same request returns the same user id instead of making a new user.
        UserModel.Request.BatchSaveVo created = userService.batchCreate(List.of(save)).get(0);
        assertThat(created.isSuccess()).isTrue();
        User user = userDao.findById(created.getUserId()).orElseThrow();
        assertThat(accountDao.findById(user.getAccountId()).orElseThrow().getTelPhone()).isEqualTo(save.getUserNumber());

        UserModel.Request.BatchSaveVo again = userService.batchCreate(List.of(save)).get(0);
        assertThat(again.getUserId()).isEqualTo(created.getUserId());
    }

    @Test
    void batchCreateRunsUnderTheUserNameLock() throws Exception {
        Fixture fixture = tenantWithUser();
        UserModel.Request.BatchSave save = batchSave(fixture.tenant.getTenantId());
        // The key is userCreate followed by the user name. Holding it for 30 seconds makes
        // batchCreate answer a failure that names the key, and no user is stored.
        String lock = "userCreate" + save.getUserName();
        stringRedisTemplate.opsForValue().set(lock, "held", Duration.ofSeconds(30));
        try {
            UserModel.Request.BatchSaveVo result = userService.batchCreate(List.of(save)).get(0);
            assertThat(result.isSuccess()).isFalse();
            assertThat(result.getMessage()).isEqualTo("操作正在处理中, 请稍后重试(" + lock + ")");
            assertThat(userDao.findByTenantIdAndUserCode(fixture.tenant.getTenantId(), save.getUserCode())).isEmpty();
        } finally {
            // Deleted in finally, so the key is released at once rather than after the 30-second
            // expiry.
            stringRedisTemplate.delete(lock);
        }
    }

    @Test
    void batchSyncSavesValidUsersAndReportsTheOthers() throws Exception {
        Fixture fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        UserModel.Request.StandardCreate valid = new UserModel.Request.StandardCreate();
        valid.setAccountType(AccountType.OTHER);
        valid.setUserCode("y" + unique());
        valid.setUserName("同步");
        valid.setPassword(PASSWORD);
        valid.setStatus(1);
        valid.setInvoiceType("s");
        UserModel.Request.StandardCreate noType = new UserModel.Request.StandardCreate();
        noType.setUserCode("y" + unique());
        UserModel.Request.StandardCreate noCode = new UserModel.Request.StandardCreate();
        noCode.setAccountType(AccountType.OTHER);
        UserModel.Request.StandardCreate noPhone = new UserModel.Request.StandardCreate();
        noPhone.setAccountType(AccountType.PHONE_EMAIL);
        UserModel.Request.BatchSync sync = new UserModel.Request.BatchSync();
        // Results come back in request order. First comes one valid entry, then one missing the
        // account type, one OTHER without a user code, and one PHONE_EMAIL without a phone or
        // email.
        sync.setUsers(List.of(valid, noType, noCode, noPhone));

        List<UserModel.Response.BatchSyncResult> results = userService.batchCreate(tenantId, sync);
        // A null code marks success, and the user info holds the saved user's id as JSON.
        assertThat(results.get(0).getCode()).isNull();
        User user = userDao.findByTenantIdAndUserCode(tenantId, valid.getUserCode()).orElseThrow();
        assertThat(results.get(0).getUserInfo()).contains("\"id\":" + user.getId());
        assertThat(userService.getUserTag(user.getId(), "invoiceType")).isEqualTo("s");
        assertThat(results.subList(1, 4)).extracting(UserModel.Response.BatchSyncResult::getCode).containsOnly("-1");
        assertThat(results.subList(1, 4)).extracting(UserModel.Response.BatchSyncResult::getMessage)
                .containsExactly("accountType不能为空", "创建域账号要求 UserCode 不能为空!", "Phone Or Email 不能为空!");

        // An empty user list is refused with an exception rather than answered with an empty
        // result.
        sync.setUsers(List.of());
        assertThatThrownBy(() -> userService.batchCreate(tenantId, sync)).hasMessage("用户list不能为空");
    }

    @Test
    void logoffDropsTheCachedLoginUser() throws Exception {
        Fixture fixture = tenantWithUser();
        long userId = fixture.user.getId();
        String loginId = "l" + unique();
        // Looking the user up by login id caches it under tenant:user:{userId}:{loginId}, and
        // logoff deletes that key.
        userService.findByLoginId(userId, loginId, null, 0);
        assertThat(stringRedisTemplate.hasKey("tenant:user:" + userId + ":" + loginId)).isTrue();
        userService.logoff(userId, loginId);
        assertThat(stringRedisTemplate.hasKey("tenant:user:" + userId + ":" + loginId)).isFalse();
    }

    @Test
    void changeTenantManagerMovesTheManagerRole() throws Exception {
        Fixture fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        // Adds a role-1 row of relation type 1 for the fixture user, but only when the tenant has
        // none, so there is a current holder to move away from.
        if (roleUserRelDao.findByRoleIdAndTenantId(1L, tenantId).isEmpty()) {
            RoleUserRel manager = new RoleUserRel();
            manager.setTenantId(tenantId);
            manager.setUserId(fixture.user.getId());
            manager.setRoleId(1L);
            manager.setRelType(1);
            roleUserRelDao.saveAndFlush(manager);
        }
        Fixture other = tenantWithUser();
        // The new manager must be a user in this tenant, so the other account gets one here.
        // changeTenantManager finds it by username.
        User next = userInTenant(tenantId, other.account.getAccountId());

        userService.changeTenantManager(other.username, tenantId);
        assertThat(userService.findTenantManager(List.of(tenantId))).extracting(TenantManagerDto::getUserId).containsExactly(next.getId());

        // An unknown username is refused with a message that starts with the tenant name.
        assertThatThrownBy(() -> userService.changeTenantManager("nobody" + unique(), tenantId))
                .hasMessageStartingWith("租户（" + fixture.tenant.getTenantName() + "），不存在用户名为(nobody");
    }

    @Test
    void checkUriAuthzAsksForOneOfTheResourcesOfTheMappedApi() throws Exception {
        Fixture fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        long userId = fixture.user.getId();
        App app = app();
        Resource resource = new Resource();
        resource.setAppId(app.getAppId());
        resource.setResourceCode("res" + unique());
        resource.setResourceName("资源");
        resource.setStatus(1);
        resource.setIsServicePackage(false);
        // The resource, set, set-resource link, role and role-set link are saved directly. The
        // only path from the user to the resource is therefore the role bound below.
        resource = resourceDao.saveAndFlush(resource);
        Resourceset resourceset = new Resourceset();
        resourceset.setAppId(app.getAppId());
        resourceset.setResourcesetCode("rs" + unique());
        resourceset.setResourcesetName("功能集");
        resourceset.setStatus(1);
        resourceset = resourcesetDao.saveAndFlush(resourceset);
        ResourcesetResourceRel setResource = new ResourcesetResourceRel();
        setResource.setResourcesetId(resourceset.getResourcesetId());
        setResource.setResourceId(resource.getResourceId());
        resourcesetResourceRelDao.saveAndFlush(setResource);
        Role role = role(tenantId);
        RoleResourcesetRel roleSet = new RoleResourcesetRel();
        roleSet.setTenantId(tenantId);
        roleSet.setRoleId(role.getId());
        roleSet.setResousesetId(resourceset.getResourcesetId());
        roleResourcesetRelDao.saveAndFlush(roleSet);
        // unique() is parsed as a long, so each run gets its own route id and the API lookup
        // cannot meet an earlier test's API.
        long routeId = Long.parseLong(unique());
        ServiceApi api = new ServiceApi();
        api.setRouteId(routeId);
        api.setServiceApiName("订单详情");
        // A URL template: the request URI /orders/42 fills {orderId}, so a GET on it maps to this
        // API.
        api.setServiceApiUrl("/orders/{orderId}");
        api.setRequestMethod(RequestMethod.GET);
        api.setSkipAuthentication(false);
        api.setSkipAuthorization(false);
        api.setStatus(1);
        api = serviceApiDao.saveAndFlush(api);
        ResourceApiRel apiResource = new ResourceApiRel();
        apiResource.setResourceId(resource.getResourceId());
        apiResource.setServiceApiId(api.getServiceApiId());
        resourceApiRelDao.saveAndFlush(apiResource);

        UserModel.Request.CheckUriAuthzQuery query = new UserModel.Request.CheckUriAuthzQuery();
        query.setUserId(userId);
        query.setRouteId(routeId);
        query.setRequestUri("/orders/42");
        query.setRequestMethod(RequestMethod.GET);
        // The API maps to a resource the user has no role for yet, so the check answers false.
        assertThat(userService.checkUriAuthz(query)).as("without the role").isFalse();
        userService.bindRoles(tenantId, null, userId, List.of(role.getId()), null, null, null, false, true, false);
        assertThat(userService.checkUriAuthz(query)).as("with the role").isTrue();
        // DELETE has no API on this route, and the check answers true even after the role is
        // unbound, so an unmapped request is let through.
        query.setRequestMethod(RequestMethod.DELETE);
        userService.unbindRoles(tenantId, userId, List.of(role.getId()));
        assertThat(userService.checkUriAuthz(query)).as("unmapped method").isTrue();
    }

    @Test
    void terminalsAndDevicesAreBoundAsUserTags() throws Exception {
        Fixture fixture = tenantWithUser();
        String terminal = "T" + unique();
        String device = "D" + unique();
        User user = userDao.findById(fixture.user.getId()).orElseThrow();
        // T-unknown is stored like any other terminal. The tag is comma-joined, so splitting it
        // gives both values back.
        userService.bindTicketTerminal(user, List.of(terminal, "T-unknown"));
        userService.bindPrintingEquipment(user, List.of(device, "D-old"));
        // Unbinding D-old leaves only the new device in the printingEquipment tag.
        userService.unbindPrintingEquipment(user, List.of("D-old"));
        assertThat(userService.getUserTag(user.getId(), "ticketOpeningTerminal").split(",")).containsExactlyInAnyOrder(terminal, "T-unknown");
        assertThat(userService.getUserTag(user.getId(), "printingEquipment")).isEqualTo(device);
    }

    @Test
    void exportDataListsTheUsersWithAccountOrgsRolesAndTags() throws Exception {
        Fixture fixture = tenantWithUser();
        long userId = fixture.user.getId();
        Role role = role(fixture.tenant.getTenantId());
        userService.bindRoles(fixture.tenant.getTenantId(), null, userId, List.of(role.getId()), null, null, null, false, true, false);
        // Invoice types and terminals are passed as comma lists. The export joins them with /, so
        // s,c becomes s/c and T1,T2 becomes T1/T2.
        userService.saveUserTags(userId, "s,c", "D1", "T1,T2", null, false);

        // In a transaction, as a request's open session would hold it: the users' tags load lazily.
        UserExportDto dto = new TransactionTemplate(transactionManager).execute(status -> userService.getExportData(List.of(userId)).get(0));
        assertThat(dto.getUserId()).isEqualTo(String.valueOf(userId));
        assertThat(dto.getAccountName()).isEqualTo(fixture.username);
        assertThat(dto.getStatus()).isEqualTo("启用");
        assertThat(dto.getOrgNames()).isEqualTo(rootOrg(fixture).getOrgName());
        // The role codes start with the fixture user's admin role, followed by the role bound
        // here.
        assertThat(dto.getRoleCodes()).isEqualTo("admin/" + role.getCode());
        assertThat(dto.getInvoices()).isEqualTo("s/c");
        assertThat(dto.getTicketOpeningTerminal()).isEqualTo("T1/T2");
    }

    @Test
    void bindOrgsGrantsTheOrgsDefaultRole() throws Exception {
        Fixture fixture = tenantWithUser();
        // A member of the fixture rather than the fixture user, so the default role is the only
        // role it holds afterwards.
        long userId = member(fixture).user.getId();
        Role role = role(fixture.tenant.getTenantId());
        OrgStruct child = childOrg(fixture.tenant.getTenantId(), rootOrg(fixture));
        // The default role is set on the entity and saved through orgStructDao before the bind
        // reads it.
        child.setDefaultOrgRoleId(role.getId());
        orgStructDao.saveAndFlush(child);
        userService.bindOrgs(fixture.tenant.getTenantId(), userId, List.of(child.getOrgId()), null, false, true, false);
        assertThat(roleUserRelDao.findByUserId(userId)).extracting(RoleUserRel::getRoleId).containsExactly(role.getId());
    }

    @Test
    void bindUserOrgCreatesTheAccountsUserInTheOrgsTenant() throws Exception {
        Fixture fixture = tenantWithUser();
        Fixture other = tenantWithUser();
        UserModel.Request.BindOrg bind = new UserModel.Request.BindOrg();
        bind.setAccount(other.username);
        bind.setTenantId(fixture.tenant.getTenantId());
        bind.setOrgCode(rootOrg(fixture).getOrgCode());
        // The account is named by username and the org by code. The other account gets a user in
        // this tenant, linked to the root org only.
        assertThat(userService.bindUserOrg(List.of(bind)).getResult().get(0).isResult()).isTrue();
        User user = userDao.findByTenantIdAndAccountId(fixture.tenant.getTenantId(), other.account.getAccountId()).get(0);
        assertThat(orgUserRelDao.findOrgIdsByUserId(user.getId())).containsExactly(rootOrg(fixture).getOrgId());
    }

    @Test
    void bindUsersAndRolesBindsOnlyTheUserOfTheRolesTenant() throws Exception {
        Fixture fixture = tenantWithUser();
        Fixture other = tenantWithUser();
        // The same account also has a user in the other tenant, so the account alone matches two
        // users.
        User foreign = userInTenant(other.tenant.getTenantId(), fixture.account.getAccountId());
        Role role = role(fixture.tenant.getTenantId());
        UserModel.Request.BindRole bind = new UserModel.Request.BindRole();
        bind.setAccount(withPhone(fixture));
        bind.setTenantId(fixture.tenant.getTenantId());
        bind.setRoleCode(role.getCode());
        // Binding by account and role code reaches only the user in the role's tenant.
        userService.bindUsersAndRoles(List.of(bind));
        assertThat(roleUserRelDao.findByUserId(fixture.user.getId())).extracting(RoleUserRel::getRoleId).contains(role.getId());
        assertThat(roleUserRelDao.findByUserId(foreign.getId())).extracting(RoleUserRel::getRoleId).doesNotContain(role.getId());
    }

    @Test
    void strictBindTakesANewGlobalRoleInTheGlobalList() throws Exception {
        Fixture fixture = tenantWithUser();
        Role global = role(fixture.tenant.getTenantId());
        // Changed to type 0 after creation, then passed in the fifth argument's list instead of
        // the fourth.
        global.setType(0);
        roleDao.saveAndFlush(global);
        userService.bindRoles(fixture.tenant.getTenantId(), null, fixture.user.getId(), null, List.of(global.getId()), null, null, false, true, false);
        assertThat(roleUserRelDao.findByUserId(fixture.user.getId())).extracting(RoleUserRel::getRoleId).contains(global.getId());
    }

    @Test
    void saveAndFlushFailsWhenTheDatabaseRefusesTheUser() throws Exception {
        Fixture fixture = tenantWithUser();
        User user = new User();
        user.setTenantId(fixture.tenant.getTenantId());
        user.setAccountId(fixture.account.getAccountId());
        user.setUserName("x".repeat(300));
        // Any exception passes. The 300-character name is only there to make the database refuse
        // the row.
        assertThatThrownBy(() -> userService.saveAndFlush(user));
    }

    @Test
    void fillExcelFailsWhenAUserCannotBeFilled() {
        User user = new User();
        user.setAccountId(-1L);
        // Account id -1 has no account row, so filling stops with a message naming the id.
        assertThatThrownBy(() -> userService.fillExcel(List.of(user), null, List.of())).hasMessageContaining("不存在id(-1)的Account");
    }

    @Test
    void batchSyncByUserIdKeepsTheUsersAccount() throws Exception {
        Fixture fixture = tenantWithUser();
        UserModel.Request.StandardCreate entry = new UserModel.Request.StandardCreate();
        entry.setUserId(fixture.user.getId());
        entry.setAccountType(AccountType.PHONE_EMAIL);
        entry.setPhone(phone());
        entry.setStatus(1);
        UserModel.Request.BatchSync sync = new UserModel.Request.BatchSync();
        sync.setUsers(List.of(entry));
        // An entry with a user id updates that user. It reports success, the account stays the
        // fixture's, and no account is made for the new phone.
        assertThat(userService.batchCreate(fixture.tenant.getTenantId(), sync).get(0).getCode()).isNull();
        assertThat(userDao.findById(fixture.user.getId()).orElseThrow().getAccountId()).isEqualTo(fixture.account.getAccountId());
        assertThat(accountDao.findByTelPhone(entry.getPhone())).isNull();
    }

    @Test
    void strictBatchSyncWithAnUnknownOrgCodeStoresNothing() throws Exception {
        Fixture fixture = tenantWithUser();
        UserModel.Request.StandardCreate entry = new UserModel.Request.StandardCreate();
        entry.setAccountType(AccountType.OTHER);
        entry.setUserCode("y" + unique());
        entry.setPassword(PASSWORD);
        entry.setOrgCodes(Set.of("none"));
        UserModel.Request.BatchSync sync = new UserModel.Request.BatchSync();
        sync.setUsers(List.of(entry));
        sync.setStrict(true);
        // In strict mode an unknown org code fails the whole call with the code named, and the
        // user is not stored.
        assertThatThrownBy(() -> userService.batchCreate(fixture.tenant.getTenantId(), sync)).hasMessageContaining("(none)");
        assertThat(userDao.findByTenantIdAndUserCode(fixture.tenant.getTenantId(), entry.getUserCode())).isEmpty();
    }

    @Test
    void changeTenantManagerAssignsAManagerWhereThereIsNone() throws Exception {
        Fixture fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        // Every role-1 row of the tenant is removed first, so the change must assign a holder
        // rather than move one.
        roleUserRelDao.deleteAll(roleUserRelDao.findByRoleIdAndTenantId(1L, tenantId));
        userService.changeTenantManager(fixture.username, tenantId);
        assertThat(userService.findTenantManager(List.of(tenantId))).extracting(TenantManagerDto::getUserId).containsExactly(fixture.user.getId());
    }

    private UserModel.Request.BatchSave batchSave(long tenantId) {
        UserModel.Request.BatchSave save = new UserModel.Request.BatchSave();
        save.setTenantId(tenantId);
        // The phone goes in as userNumber, which batchCreate stores as the account's telPhone.
        save.setUserNumber(phone());
        save.setPassword(PASSWORD);
        save.setUserCode("b" + unique());
        save.setUserName("批量" + unique());
        save.setStatus(1);
        return save;
    }

    private OrgStruct childOrg(long tenantId, OrgStruct parent) {
        OrgModel.Request.Save model = new OrgModel.Request.Save();
        model.setTenantId(tenantId);
        model.setParentId(parent.getOrgId());
        model.setOrgCode("o" + unique());
        model.setOrgName("组织" + unique());
        // GROUP type, so unlike a COMPANY org it is sent without company details.
        model.setOrgType(OrgType.GROUP);
        model.setStatus(1);
        return orgService.create(model);
    }
}
