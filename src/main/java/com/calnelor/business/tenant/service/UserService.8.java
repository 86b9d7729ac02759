package com.calnelor.business.tenant.service;
import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.account.service.AccountService;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.tenant.dto.RoleAccountImportDto;
import com.calnelor.business.tenant.dto.UserExportDTO;
import com.calnelor.business.tenant.dto.UserOrgExportDTO;
import com.calnelor.business.tenant.dto.UserRoleExportDTO;
import com.calnelor.business.tenant.dto.UserTagDTO;
import com.calnelor.business.tenant.dto.UserTerminalDTO;
import com.calnelor.config.ImportExportThreadPool;
import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.UserDao;
import com.calnelor.dao.UserTagDao;
import com.calnelor.domain.user.UserDto;
import com.calnelor.domain.user.view.ExtraInfo;
import com.calnelor.entity.Account;
import com.calnelor.entity.Role;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.entity.UserTag;
import com.calnelor.utils.ObjectCheckAndExcuteUtils;
import io.geewit.core.utils.enums.BinaryUtils;
import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.persistence.criteria.Predicate;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
@CacheConfig(cacheNames = {"AuthorizedUser", "User"})
public class UserService implements DisposableBean {

  private final UserDao userDao;
  private final UserTagDao userTagDao;
  private final RoleDao roleDao;

  private final AccountService accountService;

  public void fillExcel(List<User> userList, SimpleExcelWriter simpleExcelWriter, Collection<String> sheets) {
    if (CollectionUtils.isEmpty(userList)) {
      return;
    }
    // Partition size is the list size divided by the pool size, so the work spreads across roughly
    // that many tasks. For example, 10 users and a pool of 4 give size 2 and 5 sublists. With no
    // more users than pool threads, each user gets its own task.
    int partitionSize = userList.size() > ImportExportThreadPool.CORE_POOL_SIZE ? userList.size() / ImportExportThreadPool.CORE_POOL_SIZE : 1;
    List<List<User>> partitionList = ListUtils.partition(userList, partitionSize);

    List<CompletableFuture<Void>> futureList = new ArrayList<>();
    // Each task fills its users in place on the import/export pool. The sheet builders below
    // depend on those filled fields.
    partitionList.forEach(list -> futureList.add(CompletableFuture.runAsync(() -> list.forEach(item -> fulfill(item, BinaryUtils.toBinary(ExtraInfo.currentOrgs))), ImportExportThreadPool.get())));

    try {
      // Blocks until every fill task finishes, so no sheet is built from a half-filled user.
      CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0])).get();
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (ExecutionException e) {
      e.printStackTrace();
    }
    // The partitions are views over userList, so this rebuilds the same user objects in their
    // original order, now filled.
    List<User> userListWithFullInfo = new ArrayList<>();
    partitionList.forEach(item -> userListWithFullInfo.addAll(item));

    // Sheets are written in the order the caller gives. Names not listed below are skipped.
    for (String sheet : sheets) {
      switch (sheet) {
        case "人员基本信息": {
          List<UserExportDTO> userExportDTOList = buildUserForExport(userListWithFullInfo);
          simpleExcelWriter.fill("人员基本信息", userExportDTOList);
          break;
        }
        case "人员和发票类型": {
          List<UserTagDTO> userTypeDTOList = buildUserInvoiceTypeExport(userListWithFullInfo);
          simpleExcelWriter.fill("人员和发票类型", userTypeDTOList);
          break;
        }
        case "人员和税控设备": {
          List<UserTerminalDTO> userEquipmentDTOList = buildUserEquipmentExport(userListWithFullInfo);
          simpleExcelWriter.fill("人员和税控设备", userEquipmentDTOList);
          break;
        }
        case "人员和税控终端": {
          List<UserTerminalDTO> userTerminalDTOList = buildUserTerminalExport(userListWithFullInfo);
          simpleExcelWriter.fill("人员和税控终端", userTerminalDTOList);
          break;
        }
        case "人员和组织关系": {
          List<UserOrgExportDTO> userOrgExportDTOList = buildUserOrgForExport(userListWithFullInfo);
          simpleExcelWriter.fill("人员和组织关系", userOrgExportDTOList);
          break;
        }
        case "人员和角色": {
          List<UserRoleExportDTO> userRoleExportDTOList = buildUserRoleForExport(userListWithFullInfo);
          simpleExcelWriter.fill("人员和角色", userRoleExportDTOList);
          break;
        }
        case "人员和扩展字段": {
          List<UserTagDTO> userExtExportDTOList = buildUserExtExport(userListWithFullInfo);
          simpleExcelWriter.fill("人员和扩展字段", userExtExportDTOList);
          break;
        }
        default: {
          //do nothing
          break;
        }
      }
    }
  }

  /**
   * 人员账号导入 - 角色账号关系绑定
   */
  @Transactional(rollbackFor = Exception.class)
  public String bindRoleAccountRel(RoleAccountImportDto dto, Long tenantId) {
    // Blank-field messages are collected rather than returned one by one, so a single result can
    // report every problem, joined by ";".
    List<String> errMsg = new ArrayList<>();
    if (StringUtils.isBlank(dto.getAction())) {
      errMsg.add("操作不能为空");
    }
    if (StringUtils.isBlank(dto.getAccount())) {
      errMsg.add("账号不能为空");
    }
    if (StringUtils.isBlank(dto.getRoleCode())) {
      errMsg.add("角色代码不能为空");
    }
    // An unknown action returns at once and drops any blank-field messages already collected.
    if (!RoleAccountImportService.ACTION_LISTS.contains(dto.getAction())) {
      return "操作类型不正确，操作类型应该为:{绑定,解绑}";
    }

    Account account = null;
    if (StringUtils.isNotBlank(dto.getAccount())) {
      try {
        // A missing account surfaces here as IllegalArgumentException and becomes an error message
        // instead of aborting the import.
        account = accountService.findOneByUsername(dto.getAccount());
      } catch (IllegalArgumentException e) {
        errMsg.add("账号\"" + dto.getAccount() + "\"不存在");
      }
    }

    Role role = null;
    if (StringUtils.isNotBlank(dto.getRoleCode())) {
      role = roleDao.findByTenantIdAndCode(tenantId, dto.getRoleCode());
      // When the tenant has no role with this code but a preset role with it is counted for the
      // tenant, the role is loaded from PreRoleService.PER_TENANT_ID instead.
      role = ObjectCheckAndExcuteUtils.docheckAndExcute(role,
          x -> Objects.isNull(x) && roleDao.queryCountPreRoleByTenantIdAndRoleIdOrRoleCode(tenantId, null,
              dto.getRoleCode(), RoleTypeEnum.PRE.getType()) > 0,
          x -> roleDao.findByTenantIdAndCode(PreRoleService.PER_TENANT_ID, dto.getRoleCode()),
          x -> x);
      if (role == null)
        errMsg.add("角色代码\"" + dto.getRoleCode() + "\"不存在");
    }

    // Past this point account and role are set, because each blank or unresolved field added a
    // message.
    if (! CollectionUtils.isEmpty(errMsg))
      return String.join(";", errMsg);

    // One account can map to several users in the tenant, and the action is applied to each of
    // them.
    UserModel.Request.Query userQuery = new UserModel.Request.Query();
    userQuery.setAccountId(account.getAccountId());
    userQuery.setTenantId(tenantId);
    List<User> userList =list(userQuery, Sort.unsorted());
    List<Long> roleIds = Arrays.asList(role.getId());
    if ("绑定".equals(dto.getAction())) {
      if (! CollectionUtils.isEmpty(userList)) {
        for (User u : userList) {
          // The cast requires list() to return UserDto instances.
          this.bindRoles((UserDto) u, null, roleIds, null, null, null, false, false, false);
        }
      }
    } else if ("解绑".equals(dto.getAction())) {
      if (! CollectionUtils.isEmpty(userList)) {
        for (User u : userList) {
          this.unbindRoles(tenantId, u.getId(), roleIds);
        }
      }
    }
    // null signals success; any other return value is the error text for this row.
    return null;
  }

  @Transactional(rollbackFor = Exception.class)
  public void saveUserTag(UserTag userTag) {
    userTagDao.saveAndFlush(userTag);
  }

  public Optional<User> findByTenantIdAndUsername(Long tenantId, String useranme) {
    Objects.requireNonNull(tenantId, "tenantId not null");
    Objects.requireNonNull(useranme, "username not null");
    UserModel.Request.Query query = new UserModel.Request.Query();
    query.setTenantId(tenantId);
    query.setAccountName(useranme);
    // A page of size 1 returns at most the first matching user.
    Page<User> userPage = page(query, PageRequest.ofSize(1));
    return userPage.get().findFirst();
  }

  @Transactional(rollbackFor = Exception.class)
  public void saveUserPure(Tenant tenant, UserModel.Request.Create userModel, AccountModel.Request.Create accountModel, Account account) {
    // A new account is created only when the caller passes none. It starts with status 1 and
    // messaging off on the model, while the send flag from the request is still passed to save.
    if (account == null) {
      AccountModel.Request.Create newAccount = new AccountModel.Request.Create();
      newAccount.setTelPhone(accountModel.getTelPhone());
      newAccount.setEmail(accountModel.getEmail());
      newAccount.setUsername(accountModel.getUsername());
      newAccount.setPassword(accountModel.getPassword());
      newAccount.setStatus(1);
      newAccount.setType(accountModel.getType());
      newAccount.setEnableSendMsg(false);
      newAccount.setChangePasswordFlag(accountModel.isChangePasswordFlag());

      account = accountService.save(tenant, newAccount,
              accountModel.isEnableSendMsg(),
              accountModel.isRandomPassword(),
              true, accountModel.getUpdateIgnoreProperties());
    }
    User user = new User();
    // The "account" property is excluded so the relation is set only through accountId below.
    BeanUtils.copyProperties(userModel, user, Stream.of("account").toArray(String[]::new));
    user.setAccountId(account.getAccountId());
    user.setTenantId(tenant.getTenantId());
    user.setStatus(userModel.getStatus());
    // Active status is initialised from the same status value as status.
    user.setActiveStatus(userModel.getStatus());
    user.setContactAddr(userModel.getContactAddr());
    saveAndFlush(user);
  }

  @Transactional(rollbackFor = Exception.class)
  public void updateUserPure(User user, Account account) {
    // Both saves share one transaction, so a failure in either rolls back both.
    saveAndFlush(user);
    accountService.saveAndFlush(account);
  }

  @Transactional(rollbackFor = Exception.class)
  public void deleteUserTagById(Long userTagId) {
    userTagDao.deleteById(userTagId);
  }

  public Optional<User> findUserById(Long userId) {
    Specification<User> specification = (Specification<User> & Serializable) (root, criteriaQuery, builder) -> {
      List<Predicate> predicates = new ArrayList<>();
      if (Objects.nonNull(userId) && userId > 0) {
        predicates.add(builder.equal(root.get("id"), userId));
      }
      if (!predicates.isEmpty()) {
        criteriaQuery.where(predicates.stream().toArray(Predicate[]::new));
      }
      return criteriaQuery.getRestriction();
    };
    // The account graph is loaded so callers such as copyPrivilege can read getAccount() status.
    return userDao.findOne(specification, EntityGraphs.named("User.graph.account"));
  }

  public List<User> findAllById(Collection<Long> ids) {
    return userDao.findAllById(ids);
  }

  /**
   * 权限复制
   */
  public void copyPrivilege(Long tenantId, UserModel.Request.CopyPrivilege privilege) {
    User sourceUser = findById(privilege.getFromUserId(), 16);
    if (!tenantId.equals(sourceUser.getTenantId()))
      throw new IllegalArgumentException("移交人只能为当前租户！");
    // The source user is removed from the targets, and duplicate target ids collapse in the set.
    Set<Long> toUserIds = privilege.getToUserIds().stream().filter(userId -> !sourceUser.getId().equals(userId)).collect(Collectors.toSet());
    List<String> errorList = new ArrayList<>();
    // Every target is validated before anything is written. Any error aborts the whole copy with
    // all messages joined by ";".
    for (Long toUserId : toUserIds) {
      Optional<User> toUserOptional = this.findUserById(toUserId);
      if (toUserOptional.isPresent()) {
        User toUser = toUserOptional.get();
        if (!tenantId.equals(toUser.getTenantId()))
          errorList.add("受让人(" + toUserId + ")只能为当前租户");
        // Status 1 is the only value treated as enabled, for both the account and the user.
        if (1 != toUser.getAccount().getStatus()) {
          errorList.add("受让人账号(" + toUserId + ")已停用");
        }
        if (1 != toUser.getStatus())
          errorList.add("受让人(" + toUserId + ")已停用");
        if (null != toUser.getExpiredDate() && toUser.getExpiredDate().before(new Date())) {
          errorList.add("受让人(" + toUserId + ")已过期");
        }
      } else {
        errorList.add("未找到用户实体(" + toUserId + ")");
      }
    }

    if (!CollectionUtils.isEmpty(errorList))
      throw new IllegalArgumentException(StringUtils.join(errorList.toArray(), ";"));
    for (Long toUserId : toUserIds) {
      if (privilege.isWithRole()) {
        List<Long> roleIds = sourceUser.getRoles().stream().map(r -> r.getId()).collect(Collectors.toList());
        this.bindRoles(tenantId, null, toUserId, roleIds, null, null, null, false, true, false);
      }
      if (privilege.isWithOrg()) {
        List<Long> orgIds = sourceUser.getCurrentOrgs().stream().map(org -> org.getOrgId()).collect(Collectors.toList());
        this.bindOrgs(tenantId, toUserId, orgIds, null, false, true, false);
      }
      if (privilege.isWithBusiness()) {
        User destUser = this.findById(toUserId);
        Set<String> invoiceTypeSet = new HashSet<>();
        Set<String> equipmentSet = new HashSet<>();
        Set<String> terminalSet = new HashSet<>();
        List<UserTag> tags = sourceUser.getUserTags();
        String sourceBusinessTagVal = null;
        // Tag values are comma-separated codes. The sets collect the source codes first and then
        // merge the target's own codes into them.
        for (UserTag tag : tags) {
          String[] sourceCodes = tag.getTagValue().split(",");
          //合并到的人员业务设置
          if (tag.getTagName().equalsIgnoreCase("invoiceType")) {
            invoiceTypeSet.addAll(Arrays.asList(sourceCodes));
          }
          if (tag.getTagName().equalsIgnoreCase("printingEquipment")) {
            equipmentSet.addAll(Arrays.asList(sourceCodes));
          }
          if (tag.getTagName().equalsIgnoreCase("ticketOpeningTerminal")) {
            terminalSet.addAll(Arrays.asList(sourceCodes));
          }
          if (tag.getTagName().equalsIgnoreCase("businessExtensionAttribute")) {
            sourceBusinessTagVal = tag.getTagValue();
          }
        }
        UserTag invoiceTypeTag = null;
        UserTag equipmentTag = null;
        UserTag terminalTag = null;
        UserTag businessTag = null;
        for (UserTag ut : destUser.getUserTags()) {
          String[] destCodes = ut.getTagValue().split(",");
          //合并到的人员业务设置
          if (ut.getTagName().equalsIgnoreCase("invoiceType")) {
            invoiceTypeSet.addAll(Arrays.asList(destCodes));
            // The union drops empty codes, which splitting an empty value produces. For example,
            // source "a,b" and target "b,c" give a, b and c, in set iteration order.
            ut.setTagValue(invoiceTypeSet.stream().filter(t -> !t.equals("")).collect(Collectors.joining(",")));
            invoiceTypeTag = ut;
            userTagDao.saveAndFlush(ut);
          } else if (ut.getTagName().equalsIgnoreCase("printingEquipment")) {
            equipmentSet.addAll(Arrays.asList(destCodes));
            ut.setTagValue(equipmentSet.stream().filter(t -> !t.equals("")).collect(Collectors.joining(",")));
            equipmentTag = ut;
            userTagDao.saveAndFlush(ut);
          } else if (ut.getTagName().equalsIgnoreCase("ticketOpeningTerminal")) {
            terminalSet.addAll(Arrays.asList(destCodes));
            ut.setTagValue(terminalSet.stream().filter(t -> !t.equals("")).collect(Collectors.joining(",")));
            terminalTag = ut;
            userTagDao.saveAndFlush(ut);
          } else if (ut.getTagName().equalsIgnoreCase("businessExtensionAttribute")) {
            // An existing business extension tag on the target is kept as is.
            businessTag = ut;
          }
        }
        // A target without one of these tags gets a new tag holding only the source codes.
        if (invoiceTypeTag == null) {
          invoiceTypeTag = new UserTag();
          invoiceTypeTag.setTagName("invoiceType");
          invoiceTypeTag.setTagValue(invoiceTypeSet.stream().filter(t -> !t.equals("")).collect(Collectors.joining(",")));
          invoiceTypeTag.setUserId(toUserId);
          userTagDao.saveAndFlush(invoiceTypeTag);
        }
        if (equipmentTag == null) {
          equipmentTag = new UserTag();
          equipmentTag.setTagName("printingEquipment");
          equipmentTag.setTagValue(equipmentSet.stream().filter(t -> !t.equals("")).collect(Collectors.joining(",")));
          equipmentTag.setUserId(toUserId);
          userTagDao.saveAndFlush(equipmentTag);
        }
        if (terminalTag == null) {
          terminalTag = new UserTag();
          terminalTag.setTagName("ticketOpeningTerminal");
          terminalTag.setTagValue(terminalSet.stream().filter(t -> !t.equals("")).collect(Collectors.joining(",")));
          terminalTag.setUserId(toUserId);
          userTagDao.saveAndFlush(terminalTag);
        }
        // The source business value is copied only when the target has none and the value is
        // non-empty.
        if (businessTag == null && StringUtils.isNotEmpty(sourceBusinessTagVal)) {
          businessTag = new UserTag();
          businessTag.setTagName("businessExtensionAttribute");
          businessTag.setTagValue(sourceBusinessTagVal);
          businessTag.setUserId(toUserId);
          userTagDao.saveAndFlush(businessTag);
        }
      }
    }
    // The source user is disabled (status 0) only after every target has been updated.
    if (privilege.isDisableFromUser()) {
      sourceUser.setStatus(0);
      userDao.saveAndFlush(sourceUser);
    }
  }
}
