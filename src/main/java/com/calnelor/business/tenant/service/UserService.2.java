package com.calnelor.business.tenant.service;
import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.account.service.AccountService;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.AppDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.account.AccountType;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.entity.Account;
import com.calnelor.entity.App;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Role;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import io.geewit.core.utils.reflection.BeanUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Entries for this service are kept in the "AuthorizedUser" and "User" caches.
 */
@CacheConfig(
    cacheNames = {"AuthorizedUser", "User"}
)
@Service
public class UserService implements DisposableBean {

  private static final Logger logger = LoggerFactory.getLogger(UserService.class);

  private final AppDao appDao;
  private final AccountDao accountDao;

  private final RoleService roleService;
  private final UserDao userDao;
  private final RoleDao roleDao;

  private final OrgStructDao orgStructDao;

  private final TenantDao tenantDao;
  private final AccountService accountService;

  @Transactional(rollbackFor = Exception.class)
  public List<UserModel.Request.BatchSaveVo> batchCreate(List<UserModel.Request.BatchSave> models) {
    List<UserModel.Request.BatchSaveVo> batchSaveVo = new ArrayList<>(models.size());
    for(UserModel.Request.BatchSave save : models){
      try {
        User user = createOneUser(save);
        batchSaveVo.add(new UserModel.Request.BatchSaveVo(user.getId(), true, "", save.getUserNumber()));
      }catch(Exception e){
        logger.warn(e.getMessage(),e);
        batchSaveVo.add(new UserModel.Request.BatchSaveVo(0L, false,e.getMessage(), save.getUserNumber()));
      }
    }
    return batchSaveVo;
  }

  // The user number is used as the account's telephone. An existing account with that telephone is
  // reused. Otherwise a new account is created with status 1 and the given password and email.
  // Either way the account id is stored on the request before the user is saved.
  private User createOneUser(UserModel.Request.BatchSave save) {
    //已经有的账号直接用
    AccountModel.Request.Login query = new AccountModel.Request.Login();
    query.setTelPhone(save.getUserNumber());
    Account account = accountService.findOneByQuery(query);
    //账号不存在时创建账号
    if(account==null){
      AccountModel.Request.Create create = new AccountModel.Request.Create();
      create.setPassword(save.getPassword());
      create.setStatus(1);
      create.setTelPhone(save.getUserNumber());
      create.setEmail(save.getUserEmailAddr());
      account = accountService.saveOriginPassword(create);
    }

    if(account==null) {
      throw new IllegalArgumentException("创建账号失败");
    }
    save.setAccountId(account.getAccountId());
    return saveWithLock(save);
  }

  @Transactional(rollbackFor = Exception.class)
  public <S extends UserModel.Request.Save, U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto> UserModel.Request.SaveUserOutput<U, O, R, A> save(
      UserModel.Request.SaveUserInput<S, O, U, R, A> saveUserInput) {
    Tenant tenant = null;
    // A tenant is loaded only for a positive tenant id. Otherwise it stays null and may be taken
    // from the first user that has one.
    if (saveUserInput.getTenantId() > 0L) {
      tenant = tenantDao.findById(saveUserInput.getTenantId())
          .orElseThrow(() -> new IllegalArgumentException("非法的租户id(" + saveUserInput.getTenantId() + ")"));
    }
    UserModel.Request.SaveUserOutput<U, O, R, A> saveUserOutput = new UserModel.Request.SaveUserOutput<>(saveUserInput.getTenantId(), new HashMap<>());
    if (CollectionUtils.isEmpty(saveUserInput.getUsers())) {
      // 直接返回
      return saveUserOutput;
    }
    for (S userModel : saveUserInput.getUsers()) {
      Object accountRequest;
      AccountType accountType = null;
      Account account = null;
      long accountId = 0L;
      long userId = 0L;
      User user = null;
      boolean isNew = false;
      // Only Create supplies an account type and only Update supplies a user id. Any other Save
      // subtype goes down the no-account-request path.
      if (userModel instanceof UserModel.Request.Create) {
        accountRequest = ((UserModel.Request.Create) userModel).getAccount();
        accountType = ((UserModel.Request.Create) userModel).getType();
      } else if (userModel instanceof UserModel.Request.Update) {
        accountRequest = ((UserModel.Request.Update) userModel).getAccount();
        userId = userModel.getUserId();
      } else {
        accountRequest = null;
      }
      // Without an account request, the account is found in this order: the explicit positive
      // accountId, then the existing user's account by userId, then the user with the same tenant
      // and userCode, and finally a newly created account.
      if (accountRequest == null) {
        logger.info("accountRequest == null");
        if (userModel.getAccountId() != null && userModel.getAccountId() > 0L) {
          accountId = userModel.getAccountId();
        }
        if (accountId == 0L && userId > 0L) {
          Optional<User> userOptional = userDao.findById(userId);
          if (!userOptional.isPresent()) {
            String message = "不存在的userId(" +userId + ")";
            throw new IllegalArgumentException(message);
          }
          user = userOptional.get();
          // With a positive input tenant, the stored user must belong to that same tenant. A user
          // with a null tenant is rejected too.
          if (saveUserInput.getTenantId() > 0L
              && (user.getTenantId() == null || saveUserInput.getTenantId() != user.getTenantId().longValue())) {
            String message = "用户所在的租户("+ user.getTenantId() + ")和传入参数的租户(" + saveUserInput.getTenantId() + ")不一致";
            logger.warn(message);
            throw new IllegalArgumentException(message);
          }
          accountId = user.getAccountId();
        }
        if (user == null && userModel.getTenantId() != null && userModel.getTenantId() > 0L
            && StringUtils.isNotBlank(userModel.getUserCode())) {
          checkSaveUserTenantIdEquals(saveUserInput.getTenantId(), userModel.getTenantId());
          Optional<User> userOptional = userDao.findByTenantIdAndUserCode(userModel.getTenantId(), userModel.getUserCode());
          if (userOptional.isPresent()) {
            // A duplicate userCode is an error unless mergeAccount is set. In that case the
            // existing user and its account are reused.
            if (!saveUserInput.isMergeAccount()) {
              throw new IllegalArgumentException("重复的用户code("  + userModel.getUserCode() + ")");
            }
            user = userOptional.get();
            accountId = user.getAccountId();
            // tenant is declared outside the loop, so once set it is reused for every later user
            // in this call.
            if (tenant == null) {
              tenant = user.getTenant();
            }
            isNew = false;
          }
        }
        if (accountId > 0L) {
          String message = "非法的账户id(" + accountId + ")";
          account = accountDao.findById(accountId)
              .orElseThrow(() -> new IllegalArgumentException(message));
        }
        if (account == null) {
          account = accountService.create(
              tenant, userModel.getUserPhone(), userModel.getUserEmailAddr(), userModel.getUserName()
              , null, userModel.getStatus()
              , accountType, true, false
              , saveUserInput.isMergeAccount(), false, null);
        }
        if (account == null) {
          String message = "无法关联帐号userPhone({" + userModel.getUserPhone() + "}), " +
              "email({" + userModel.getUserEmailAddr() + "}), " +
              "userName({" + userModel.getUserName() + "})";
          logger.warn(message);
          throw new IllegalArgumentException(message);
        }
        accountId = account.getAccountId();
      }
      else {
        logger.info("accountRequest != null");
        // An Update request only carries an id. No account is loaded here, so the context gets no
        // account and the email and phone fallback below is skipped.
        if (accountRequest instanceof AccountModel.Request.Update) {
          if (((AccountModel.Request.Update) accountRequest).getAccountId() != null
              && ((AccountModel.Request.Update) accountRequest).getAccountId() != 0L) {
            accountId = ((AccountModel.Request.Update) accountRequest).getAccountId();
          }
        } else if (accountRequest instanceof AccountModel.Request.Create && accountId == 0L){
          // The type from the user Create request wins over the type in the account request.
          if (accountType == null) {
            accountType = ((AccountModel.Request.Save) accountRequest).getType();
          }
          account = accountService.create(tenant
              , ((AccountModel.Request.Save) accountRequest).getTelPhone()
              , ((AccountModel.Request.Save) accountRequest).getEmail()
              , ((AccountModel.Request.Save) accountRequest).getUsername()
              , ((AccountModel.Request.Create) accountRequest).getPassword()
              , userModel.getStatus()
              , accountType
              , ((AccountModel.Request.Save) accountRequest).isEnableSendMsg()
              , ((AccountModel.Request.Create) accountRequest).isRandomPassword()
              , saveUserInput.isMergeAccount()
              , ((AccountModel.Request.Save) accountRequest).isChangePasswordFlag()
              , ((AccountModel.Request.Save) accountRequest).getUpdateIgnoreProperties()
          );
          if (account == null) {
            String message =
                "user: " + ((AccountModel.Request.Save) accountRequest).toString() + "无法关联帐号";
            logger.warn(message);
            throw new IllegalArgumentException(message);
          }
          accountId = account.getAccountId();
        }
      }

      UserModel.Request.SaveUserContext<U, O, R, A> saveUserContext = new UserModel.Request.SaveUserContext<>();

      if (account != null) {
        saveUserContext.setAccount(account);
      }

      if (accountId > 0L) {
        userModel.setAccountId(accountId);
      }

      // The user is looked up by userId first. If that id does not exist, it is cleared so a new
      // row is created instead of writing to the missing id.
      if (user == null && userModel.getUserId() != null && userModel.getUserId() > 0L) {
        Optional<User> optionalUser = findUserById(userModel.getUserId());
        if(optionalUser.isPresent()) {
          checkSaveUserTenantIdEquals(saveUserInput.getTenantId(), optionalUser.get().getTenantId());
          user = optionalUser.get();
        }else{
          user = null;
          userModel.setUserId(null);
        }
      }
      if (user == null && accountId > 0L) {
        // If several users in the tenant share this account, the first one returned is used.
        List<User> users = userDao.findByTenantIdAndAccountId(saveUserInput.getTenantId(), accountId);
        user = users.stream().findFirst().orElse(null);
      }
      if (user == null && StringUtils.isNotBlank(userModel.getUserCode())) {
        Optional<User> userOptional = userDao.findByTenantIdAndUserCode(saveUserInput.getTenantId(), userModel.getUserCode());
        if (userOptional.isPresent()) {
          user = userOptional.get();
        }
      }
      if (user != null) {
        // not override userCode
        if (StringUtils.isBlank(userModel.getUserCode())) {
          userModel.setUserCode(null);
        } else {
          // A non-blank code must not belong to another user of this tenant. This user's own id is
          // excluded from the check.
          validExistsByTenantIdAndUserCode(saveUserInput.getTenantId(), user.getId(), userModel.getUserCode());
        }
        // "account" is excluded from the copy so the entity's account association is not replaced
        // from the request.
        BeanUtils.copyProperties(userModel, user, Stream.of("account").toArray(String[]::new));
      } else {
        user = new User();
        isNew = true;
        BeanUtils.copyProperties(userModel, user, Stream.of("account").toArray(String[]::new));

        // New users always get the input tenant id, whatever tenant id the model carried.
        user.setTenantId(saveUserInput.getTenantId());
      }

      if (accountId > 0L) {
        user.setAccountId(accountId);
      }
      // One status value drives both status and activeStatus.
      if(userModel.getStatus() != null) {
        user.setStatus(userModel.getStatus());
        user.setActiveStatus(userModel.getStatus());
      }

      // The account's email and phone only fill blanks and never overwrite user values.
      if (StringUtils.isBlank(user.getUserEmailAddr()) && account != null && StringUtils.isNotBlank(account.getEmail())) {
        user.setUserEmailAddr(account.getEmail());
      }
      if (StringUtils.isBlank(user.getUserPhone()) && account != null && StringUtils.isNotBlank(account.getTelPhone())) {
        user.setUserPhone(account.getTelPhone());
      }

      if (tenant == null) {
        tenant = user.getTenant();
      }

      // Tenant and account are attached to the instance returned here, which every later step
      // uses.
      user = saveAndFlush(user);

      if (tenant != null) {
        user.setTenant(tenant);
      }

      if (account != null) {
        // 关联user和account
        user.setAccount(account);
        saveUserContext.setAccount(account);
      }

      // Tags are saved after the flush because a new user has no id before it.
      saveUserTags(user.getId(), userModel, saveUserInput.isTagOverwrite());

      // A non-null but empty orgIds or orgCodes still enters this block and adds an empty set.
      if (
          (saveUserInput.getOrgStruct() != null && saveUserInput.getOrgStruct().getOrgId() > 0L)
              || userModel.getOrgIds() != null
              || userModel.getOrgCodes() != null
      ) {
        Set<Long> filteredOrgIds = new HashSet<>();
        Set<Long> tempOrgIds = new HashSet<>();
        if (saveUserInput.getOrgStruct() != null && saveUserInput.getOrgStruct().getOrgId() > 0L) {
          tempOrgIds.add(saveUserInput.getOrgStruct().getOrgId());
        }
        if (!CollectionUtils.isEmpty(userModel.getOrgIds())) {
          tempOrgIds.addAll(userModel.getOrgIds());
        }
        if (!CollectionUtils.isEmpty(tempOrgIds)) {
          // Only org ids that belong to the input tenant survive. Unknown ids are dropped without
          // an error.
          List<Long> orgIds = orgStructDao.findOrgIdsByTenantIdAndOrgIds(saveUserInput.getTenantId(), tempOrgIds);
          filteredOrgIds.addAll(orgIds);
        }
        if (
            !CollectionUtils.isEmpty(userModel.getOrgCodes())
        ) {
          Set<String> orgCodes = userModel.getOrgCodes();
          List<OrgStruct> orgs = new ArrayList<>();
          if (CollectionUtils.isEmpty(orgCodes)) {
            if (isNew) {
              orgs = orgStructDao.findRootsByTenantId(saveUserInput.getTenantId());
            }
          } else {
            orgs = orgStructDao.findByTenantIdAndOrgCodes(saveUserInput.getTenantId(), orgCodes);
            // orgCodes中包含有不存在的组织errorCode
            if (orgCodes.size() != orgs.size()) {
              List<OrgStruct> finalOrgs = orgs;
              Set<String> diffOrgCodes = orgCodes.stream().filter(orgCode -> finalOrgs.stream().map(OrgStruct::getOrgCode).noneMatch(finalOrgCode -> finalOrgCode.equals(orgCode))).collect(Collectors.toSet());
              String message = "User("+ user.getUserCode() + ")包含含有数据库中不存在的组织代码(" + String.join(",", diffOrgCodes) + ")";
              logger.warn(message);
              if (saveUserInput.isStrict()) {
                throw new IllegalArgumentException(message);
              }
            }
          }
          if (!orgs.isEmpty()) {
            Set<Long> orgIdSet = orgs.stream().map(OrgStruct::getOrgId).collect(Collectors.toSet());
            if (logger.isInfoEnabled()) {
              logger.info("orgIdSet = " + orgIdSet.stream().map(Object::toString).collect(Collectors.joining(",")));
            }
            filteredOrgIds.addAll(orgIdSet);
          }
        }
        saveUserContext.addOrgIds(filteredOrgIds);
      }

      if (
          userModel.getRoleIds() != null
              || userModel.getRoleCodes() != null
      ) {
        // Role ids must be positive. Roles of the input tenant or of tenant -1 are kept as they
        // are. Tenant-0 roles are copied into the tenant and the copies' ids are added. Example:
        // for tenant 5, roles of tenants 5, -1, 0 and 7 give two kept roles and one copy, and the
        // tenant-7 role is dropped.
        Set<Long> roleIds = new HashSet<>();
        if (
            !CollectionUtils.isEmpty(userModel.getRoleIds())
        ) {
          Set<Long> roleIdSet = userModel.getRoleIds()
              .stream()
              .filter(roleId -> roleId != null && roleId > 0L)
              .collect(Collectors.toSet());
          if (logger.isInfoEnabled()) {
            logger.info("roleIdSet = " + roleIdSet.stream().map(Object::toString).collect(Collectors.joining(",")));
          }

          List<Role> roles = roleDao.findAllById(roleIdSet);

          // 保留本租户角色和租户id为-1的角色
          roleIdSet = roles.stream().filter(role -> role.getTenantId().equals(saveUserInput.getTenantId()) || role.getTenantId() == -1L)
              .map(Role::getId).collect(Collectors.toSet());
          if (logger.isDebugEnabled()) {
            logger.debug("roleIdSet = " + roleIdSet.stream().map(Object::toString).collect(Collectors.joining(",")));
          }
          roleIds.addAll(roleIdSet);

          // 租户id为0的角色是模板，复制到本租户
          Set<Role> copingRoleTemplates = roles.stream()
              .filter(role ->  role.getTenantId() == 0L)
              .collect(Collectors.toSet());
          Set<Role> copiedRoles = this.roleService.copyRoleTempates(saveUserInput.getTenantId(), copingRoleTemplates);
          if (!CollectionUtils.isEmpty(copiedRoles)) {
            Set<Long> copiedRoleIds = copiedRoles.stream().map(Role::getId).collect(Collectors.toSet());
            roleIds.addAll(copiedRoleIds);
          }
        }

        Set<String> roleCodes = userModel.getRoleCodes();
        if (!CollectionUtils.isEmpty(roleCodes)) {
          List<Role> roles = roleDao.findByTenantIdAndRoleCodes(saveUserInput.getTenantId(), roleCodes);
          // roleCodes中包含有不存在的roleCode
          if (roleCodes.size() != roles.size()) {
            String message = "User("+ user.getUserCode() + ")包含含有数据库中不存在的角色代码";
            logger.warn(message);
            if (saveUserInput.isStrict()) {
              throw new IllegalArgumentException(message);
            }
          }
          if (!roles.isEmpty()) {
            Set<Long> roleIdSet = roles.stream().map(Role::getId).collect(Collectors.toSet());
            if (logger.isDebugEnabled()) {
              logger.debug("roleIdSet = " + roleIdSet.stream().map(Object::toString).collect(Collectors.joining(",")));
            }
            roleIds.addAll(roleIdSet);
          }
        }

        saveUserContext.addRoleIds(roleIds);
      }

      // User type 0 always gets role id 1 in addition to any requested roles.
      if(null != userModel.getUserType() && userModel.getUserType() == 0){
        saveUserContext.addRoleId(1L);
      }

      // Null appIds skips app binding entirely. An empty list adds an empty set. Only ids of apps
      // that exist are kept.
      if (userModel.getAppIds() != null
      ) {
        Set<Long> appIds = new HashSet<>();
        if (!userModel.getAppIds().isEmpty()) {
          Set<Long> appIdSet = userModel.getAppIds()
              .stream()
              .filter(appId -> appId != null && appId > 0L)
              .collect(Collectors.toSet());
          if (logger.isInfoEnabled()) {
            logger.info("appIdSet = " + appIdSet.stream().map(Object::toString).collect(Collectors.joining(",")));
          }
          List<App> apps = appDao
              .findAllById(appIdSet);
          appIdSet = apps
              .stream()
              .map(App::getAppId)
              .collect(Collectors.toSet());
          if (logger.isInfoEnabled()) {
            logger.info("appIdSet = " + appIdSet.stream().map(Object::toString).collect(Collectors.joining(",")));
          }
          if (!appIdSet.isEmpty()) {
            appIds.addAll(appIdSet);
          }
        }
        saveUserContext.addAppIds(appIds);

      }

      // Bindings follow the per-input overwrite and strict flags, and they are committed for each
      // user before the next one is processed.
      bindOrgs(user, saveUserContext.getOrgIds(), saveUserInput.getModules(), saveUserInput.isOrgOverwrite(), saveUserInput.isStrict(), true);
      bindRoles(user, null, saveUserContext.getRoleIds(), null, null, null, saveUserInput.isRoleOverwrite(), saveUserInput.isStrict(), true);
      bindApps(user, saveUserContext.getAppIds(), saveUserInput.isAppOverwrite(), saveUserInput.isStrict());

      // 提交关联组织机构
      commitBindUserOrgs();
      // 提交关联角色
      commitBindUserRoles();

      // The tenant is attached again after binding so the returned user carries it.
      if(tenant!=null){
        user.setTenant(tenant);
      }
      saveUserContext.setUser((U) user);

      saveUserOutput.putSaveUserContext(user.getId(), saveUserContext);
    }

    return saveUserOutput;
  }



  // The check applies only when the source tenant is positive. A null target tenant then counts as
  // a mismatch.
  private void checkSaveUserTenantIdEquals(Long sourceTenantId, Long targetTenantId) {
    if (sourceTenantId > 0L
        && (targetTenantId == null || !sourceTenantId.equals(targetTenantId))) {
      String message = "用户所在的租户(" + targetTenantId + ")和传入参数的租户(" + sourceTenantId + ")不一致";
      logger.warn(message);
      throw new IllegalArgumentException(message);
    }
  }

}
