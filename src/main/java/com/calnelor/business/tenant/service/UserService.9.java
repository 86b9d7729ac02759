package com.calnelor.business.tenant.service;

import com.google.common.collect.Lists;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.account.service.AccountService;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.dao.UserTagDao;
import com.calnelor.domain.account.AccountType;
import com.calnelor.domain.user.UserDto;
import com.calnelor.entity.Account;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Role;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.entity.UserTag;
import com.calnelor.query.UserQueryHelper;

import io.geewit.core.jackson.view.View;
import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;
import io.geewit.web.utils.JsonUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.groups.Default;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

@CacheConfig(cacheNames = {"AuthorizedUser", "User"})
@Service
public class UserService implements DisposableBean {
    private static final Logger logger = LoggerFactory.getLogger(UserService.class);
    private final AccountDao accountDao;
    private final RoleService roleService;
    private final UserDao userDao;
    private final UserTagDao userTagDao;
    private final RoleDao roleDao;
    private final OrgStructDao orgStructDao;
    private final TenantDao tenantDao;
    private final AccountService accountService;
    private final Validator validator;

    /**
     * 同步用户
     *
     * @param tenantId
     * @param batchSync
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public List<UserModel.Response.BatchSyncResult> batchCreate(long tenantId, UserModel.Request.BatchSync batchSync) {
        List<UserModel.Response.BatchSyncResult> resultList = Lists.newArrayList();
        Tenant tenant = null;
        tenant = tenantDao.findById(tenantId).orElseThrow(() -> new IllegalArgumentException("非法的租户id(" + tenantId + ")"));
        if (CollectionUtils.isEmpty(batchSync.getUsers())) {
            throw new IllegalArgumentException("用户list不能为空");
        }
        for (UserModel.Request.StandardCreate userModel : batchSync.getUsers()) {
            UserModel.Response.BatchSyncResult result = new UserModel.Response.BatchSyncResult();
            Account account = null;
            User user = null;
            // Zero means no id resolved yet. The accountId lookup below runs only when accountId >
            // 0.
            long accountId = 0, userId = 0;
            try {
                Set<ConstraintViolation<UserModel.Request.StandardCreate>> constraintViolations = validator.validate(userModel, Default.class);
                if (!CollectionUtils.isEmpty(constraintViolations)) {
                    String messages = constraintViolations.stream().map(ConstraintViolation::getMessage).collect(Collectors.joining(","));
                    result.setCode("-1");
                    result.setMessage(messages);
                    resultList.add(result);
                    continue;
                }
                if (userModel.getAccountType().equals(AccountType.PHONE_EMAIL) && org.apache.commons.lang3.StringUtils.isBlank(userModel.getPhone()) && org.apache.commons.lang3.StringUtils.isBlank(userModel.getEmail())) {
                    result.setCode("-1");
                    result.setMessage("Phone Or Email 不能为空!");
                    resultList.add(result);
                    continue;
                }
                if (userModel.getAccountType().equals(AccountType.OTHER) && org.apache.commons.lang3.StringUtils.isBlank(userModel.getUserCode())) {
                    result.setCode("-1");
                    result.setMessage("创建域账号要求 UserCode 不能为空!");
                    resultList.add(result);
                    continue;
                }
                // An id that is given but unknown fails this entry with code "-1".
                if (userModel.getAccountId() != null && userModel.getAccountId() > 0) {
                    accountId = userModel.getAccountId();
                    if (accountId > 0) {
                        final long finalAccountId = accountId;
                        account = accountDao.findById(accountId).orElseThrow(() -> new IllegalArgumentException("非法的账户id(" + finalAccountId + ")"));
                    }
                }
                // The user must belong to the requested tenant. A null tenant on the user also
                // fails.
                if (userModel.getUserId() != null) {
                    user = userDao.findById(userModel.getUserId(), EntityGraphs.named("User.graph.account")).orElseThrow(() -> new IllegalArgumentException("不存在的userId(" + userModel.getUserId() + ")"));
                    if (user.getTenantId() == null || tenantId != user.getTenantId()) {
                        String message = "用户所在的租户(" + user.getTenantId() + ")和传入参数的租户(" + tenantId + ")不一致";
                        logger.warn(message);
                        throw new IllegalArgumentException(message);
                    }
                    userId = user.getId();
                }

                // 按userCode 从数据表里查到关联的user和account
                if (org.apache.commons.lang3.StringUtils.isNotBlank(userModel.getUserCode())) {
                    Optional<User> userOptional = findUserByTenantIdAndUserCode(tenantId, userModel.getUserCode(), batchSync.isMergeAccount(), EntityGraphs.named("User.graph.account"));
                    if (userOptional.isPresent()) {
                        if (!batchSync.isMergeAccount()) {
                            throw new IllegalArgumentException("重复的用户code(" + userModel.getUserCode() + ")");
                        }
                        user = userOptional.get();
                        account = user.getAccount();
                        accountId = user.getAccountId();
                    }
                }

                // 如果还是null, 就生成新的account
                if (account == null) {
                    account = accountService.create(tenant, userModel.getPhone(), userModel.getEmail(), userModel.getUserCode(), userModel.getPassword(), userModel.getStatus(), userModel.getAccountType(), batchSync.isEnableSendMsg(), batchSync.isRandomPassword(), batchSync.isMergeAccount(), batchSync.isChangePasswordFlag(), null);
                    accountId = account.getAccountId();
                }

                // Only true when a fresh User is built below.
                boolean isNew = false;

                // 按accountId 从数据表里查到关联的user
                if (user == null && accountId > 0) {
                    List<User> users = userDao.findByTenantIdAndAccountId(tenantId, accountId);
                    user = users.stream().findFirst().orElse(null);
                }

                if (user == null && org.apache.commons.lang3.StringUtils.isNotBlank(userModel.getUserCode())) {
                    Optional<User> userOptional = userDao.findByTenantIdAndUserCode(tenantId, userModel.getUserCode());
                    if (userOptional.isPresent()) {
                        user = userOptional.get();
                    }
                }

                // 用户不为空 数据库已有user信息 先更新
                if (user != null) {
                    //清掉userCode的format
                    if (org.apache.commons.lang3.StringUtils.isBlank(userModel.getUserCode())) {
                        userModel.setUserCode(null);
                    } else {
                        validExistsByTenantIdAndUserCode(tenantId, user.getId(), userModel.getUserCode());
                    }
                    // "account" is excluded so the copy leaves the user's account association
                    // alone.
                    BeanUtils.copyProperties(userModel, user, Stream.of("account").toArray(String[]::new));
                } else {
                    user = new User();
                    isNew = true;
                    BeanUtils.copyProperties(userModel, user, Stream.of("account").toArray(String[]::new));
                    // Tenant and account are set after the copy so that values copied from the
                    // request cannot replace them.
                    user.setTenantId(tenantId);
                    user.setAccountId(accountId);
                }
                // Phone and email are always overwritten, even when the request leaves them blank.
                user.setUserPhone(userModel.getPhone());
                user.setUserEmailAddr(userModel.getEmail());
                // A null status keeps the stored status and active status.
                if (userModel.getStatus() != null) {
                    user.setStatus(userModel.getStatus());
                    user.setActiveStatus(userModel.getStatus());
                }
                // Save and flush before tags, orgs and roles, because those steps use
                // user.getId(), which a new user only has once saved.
                user = saveAndFlush(user);

                // 保存用户标签
                saveUserTags(user.getId(), userModel.getInvoiceType(), userModel.getPrintingEquipment(),userModel.getTicketOpeningTerminal(),userModel.getBusinessExtensionAttribute(), batchSync.isTagOverwrite());

                if (logger.isInfoEnabled()) {
                    logger.debug("user = " + JsonUtils.toJson(user));
                }

                //用户-组织关系数据对入 不关心是否存在
                Set<Long> orgIds = new HashSet<>();
                // Org ids are narrowed to those found in this tenant. Ids from orgIds and orgCodes
                // are merged into one set.
                if (userModel.getOrgIds() != null || userModel.getOrgCodes() != null) {
                    if (!CollectionUtils.isEmpty(userModel.getOrgIds())) {
                        List<Long> filteredOrgIds = orgStructDao.findOrgIdsByTenantIdAndOrgIds(tenantId, userModel.getOrgIds());
                        orgIds.addAll(filteredOrgIds);
                    }
                    if (!CollectionUtils.isEmpty(userModel.getOrgCodes())) {
                        Set<String> orgCodes = userModel.getOrgCodes();
                        List<OrgStruct> orgs = new ArrayList<>();
                        //orgCodes为空时,新增用户绑定所在租户所有根节点
                        if (CollectionUtils.isEmpty(orgCodes)) {
                            if (isNew) {
                                orgs = orgStructDao.findRootsByTenantId(tenantId);
                            }
                        } else {
                            orgs = orgStructDao.findByTenantIdAndOrgCodes(tenantId, orgCodes);
                            //假设传入的orgCode数量和查询到的orgCode数量不一致，那说明存在无效的orgCode,会直接导致user绑定的org数量不准确
                            if (orgCodes.size() != orgs.size()) {
                                List<OrgStruct> finalOrgs = orgs;
                                Set<String> diffOrgCodes = orgCodes.stream().filter(orgCode -> finalOrgs.stream().map(OrgStruct::getOrgCode).noneMatch(finalOrgCode -> finalOrgCode.equals(orgCode))).collect(Collectors.toSet());
                                String message = "User(" + user.getUserCode() + ")包含含有数据库中不存在的组织代码(" + String.join(",", diffOrgCodes) + ")";
                                logger.warn(message);
                                if (batchSync.isStrict()) {
                                    throw new IllegalArgumentException(message);
                                }
                            }
                        }
                        if (!orgs.isEmpty()) {
                            Set<Long> orgIdSet = orgs.stream().map(OrgStruct::getOrgId).collect(Collectors.toSet());
                            logger.info("orgIdSet = " + orgIdSet.stream().map(Object::toString).collect(Collectors.joining(",")));
                            orgIds.addAll(orgIdSet);
                        }
                    }
                }
                // 用户-role数据对入 不关心是否存在
                Set<Long> roleIds = new HashSet<>();
                if (userModel.getRoleIds() != null || userModel.getRoleCodes() != null) {
                    if (!CollectionUtils.isEmpty(userModel.getRoleIds())) {
                        // Null and non-positive role ids are dropped before the lookup.
                        Set<Long> roleIdSet = userModel.getRoleIds().stream().filter(roleId -> roleId != null && roleId > 0).collect(Collectors.toSet());
                        logger.info("roleIdSet = " + roleIdSet.stream().map(Object::toString).collect(Collectors.joining(",")));
                        List<Role> roles = roleDao.findAllById(roleIdSet);
                        // Only roles of this tenant or with tenantId -1 are bound as they are.
                        // Roles with tenantId 0 are copied into the tenant by copyRoleTempates,
                        // and the ids of the copies are bound rather than the ids of those roles.
                        roleIdSet = roles.stream().filter(role -> role.getTenantId().equals(tenantId) || role.getTenantId() == -1).map(Role::getId).collect(Collectors.toSet());
                        logger.debug("roleIdSet = " + roleIdSet.stream().map(Object::toString).collect(Collectors.joining(",")));
                        roleIds.addAll(roleIdSet);
                        // 将角色模板复制到当前租户
                        Set<Role> copingRoleTemplates = roles.stream().filter(role -> role.getTenantId() == 0).collect(Collectors.toSet());
                        Set<Role> copiedRoles = roleService.copyRoleTempates(tenantId, copingRoleTemplates);
                        if (!CollectionUtils.isEmpty(copiedRoles)) {
                            Set<Long> copiedRoleIds = copiedRoles.stream().map(Role::getId).collect(Collectors.toSet());
                            roleIds.addAll(copiedRoleIds);
                        }
                    }
                    Set<String> roleCodes = userModel.getRoleCodes();
                    if (!CollectionUtils.isEmpty(roleCodes)) {
                        List<Role> roles = roleDao.findByTenantIdAndRoleCodes(tenantId, roleCodes);
                        // Any count mismatch is warned about. Only strict mode fails the entry.
                        if (roleCodes.size() != roles.size()) {
                            String message = "User(" + user.getUserCode() + ")包含含有数据库中不存在的角色代码";
                            logger.warn(message);
                            if (batchSync.isStrict()) {
                                throw new IllegalArgumentException(message);
                            }
                        }
                        if (!roles.isEmpty()) {
                            Set<Long> roleIdSet = roles.stream().map(Role::getId).collect(Collectors.toSet());
                            logger.debug("roleIdSet = " + roleIdSet.stream().map(Object::toString).collect(Collectors.joining(",")));
                            roleIds.addAll(roleIdSet);
                        }
                    }
                }
                // The overwrite and strict flags of the batch decide how the collected org and
                // role ids are applied.
                bindOrgs((UserDto) user, orgIds, null, batchSync.isOrgOverwrite(), batchSync.isStrict(), false);
                bindRoles((UserDto) user, null, roleIds, null, null, null, batchSync.isRoleOverwrite(), batchSync.isStrict(), false);
                // The tag fields are blanked before the user is serialized into the result.
                user.setPrintingEquipment("");
                user.setTicketOpeningTerminal("");
                user.setBusinessExtensionAttribute("");
                // Only fields in View.Info go into userInfo.
                result.setUserInfo(JsonUtils.toJson(user,View.Info.class));
            } catch (IllegalArgumentException e) {
                logger.error("用户同步失败", e);
                result.setCode("-1");
                result.setMessage(e.getMessage());
            } catch (Exception e) {
                logger.error("用户同步异常", e);
                result.setCode("-2");
                result.setMessage(e.getMessage() + ":" + getAccountName(userModel));
            }
            resultList.add(result);
        }
        return resultList;
    }

    // Names the failing entry by email first, then phone, then userCode, else an empty string.
    private String getAccountName(UserModel.Request.StandardCreate userModel) {
        if (org.apache.commons.lang3.StringUtils.isNotBlank(userModel.getEmail())) {
            return userModel.getEmail();
        } else if (org.apache.commons.lang3.StringUtils.isNotBlank(userModel.getPhone())) {
            return userModel.getPhone();
        } else if (org.apache.commons.lang3.StringUtils.isNotBlank(userModel.getUserCode())) {
            return userModel.getUserCode();
        } else {
            return "";
        }
    }

    /**
     * 根据账户id切换租户
     *
     * @param accountId
     * @param tenantId
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public User changeTenantByAccount(long accountId, long tenantId) {
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setAccountId(accountId);
        query.setTenantId(tenantId);
        query.setStatus(1);
        List<User> users = userDao.findAll(UserQueryHelper.querySpecification(query), EntityGraphs.named("User.graph"));
        User user = users.stream().findAny().orElseThrow(() -> new IllegalArgumentException("不存在该用户(tenantId:" + tenantId + ",accountId:" + accountId + ")"));
        user = fulfill(user, 0);
        Account account = user.getAccount();
        user.setUsername(account.getUsername());
        user.setEmail(account.getEmail());
        user.setMobile(account.getTelPhone());
        return user;
    }

    /**
     * 根据用户id和租户id切换租户
     *
     * @param userId
     * @param tenantId
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public User changeTenant(Long userId, Long tenantId) {
        User existUser = findById(userId);
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setAccountId(existUser.getAccountId());
        query.setTenantId(tenantId);
        query.setStatus(1);
        List<User> users = userDao.findAll(UserQueryHelper.querySpecification(query));
        return users.stream().findAny().orElseThrow(() -> new IllegalArgumentException("不存在该用户(tenantId:" + tenantId + ",accountId:" + existUser.getAccountId() + ")"));
    }

    /**
     * 绑定打印设备
     *
     * @param user
     * @param equipmentList
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindPrintingEquipment(User user, List<String> equipmentList) {
        bindTag(user,equipmentList,"printingEquipment");
    }

    /**
     * 绑定标签值底层操作
     * @param user
     * @param equipmentList
     * @param tagName
     */
    private void bindTag(User user, List<String> equipmentList,String tagName) {
        Assert.notNull(user, "用戶不能為空");
        List<UserTag> userTags = userTagDao.findByUserId(user.getId());
        UserTag userTag1 = null;
        // The first tag with a matching name is the one used. Any later duplicates are left as
        // they are.
        for (UserTag userTag : userTags) {
            if (tagName.equals(userTag.getTagName())) {
                userTag1 = userTag;
                break;
            }
        }
        if (userTag1 == null) {
            userTag1 = new UserTag();
            userTag1.setUserId(user.getId());
            userTag1.setTagName(tagName);
            String value = StringUtils.join(equipmentList, ",");
            userTag1.setTagValue(value);
            userTagDao.saveAndFlush(userTag1);
            return;
        } else {
            if (StringUtils.isEmpty(userTag1.getTagValue())) {
                String value = StringUtils.join(equipmentList, ",");
                userTag1.setTagValue(value);
                userTagDao.saveAndFlush(userTag1);
                return;
            } else {
                // split drops empty tokens, so ",a,,b" reads as a and b.
                String[] existValueArray = StringUtils.split(userTag1.getTagValue(), ",");
                Set<String> unionValues = new HashSet<>(Arrays.asList(existValueArray));
                unionValues.addAll(equipmentList);
                String newTagValue = StringUtils.join(unionValues, ",");
                userTag1.setTagValue(newTagValue);
                userTagDao.saveAndFlush(userTag1);
                return;
            }
        }
    }

    /**
     * 解绑打印设备
     * @param user
     * @param equipmentList
     */
    @Transactional(rollbackFor = Exception.class)
    public void unbindPrintingEquipment(User user,List<String> equipmentList) {
        unbindTag(user,equipmentList,"printingEquipment");
    }

    /**
     * 解绑标签值底层操作
     * @param user
     * @param equipmentList
     * @param tagName
     */
    private void unbindTag(User user, List<String> equipmentList,String tagName) {
        Assert.notNull(user, "用戶不能為空");
        List<UserTag> userTags = userTagDao.findByUserId(user.getId());
        UserTag userTag1 = null;
        for (UserTag userTag : userTags) {
            if (tagName.equals(userTag.getTagName())) {
                userTag1 = userTag;
                break;
            }
        }
        if (userTag1 == null) {
            userTag1 = new UserTag();
            userTag1.setUserId(user.getId());
            userTag1.setTagName(tagName);
            userTag1.setTagValue("");
            userTagDao.saveAndFlush(userTag1);
            return;
        } else {
            if (StringUtils.isEmpty(userTag1.getTagValue())) {
                return;
            } else {
                String[] existValueArray = StringUtils.split(userTag1.getTagValue(), ",");
                List<String> reduce = Arrays.stream(existValueArray).filter(item -> !equipmentList.contains(item)).collect(Collectors.toList());
                String newTagValue = StringUtils.join(reduce, ",");
                userTag1.setTagValue(newTagValue);
                userTagDao.saveAndFlush(userTag1);
                return;
            }
        }
    }

    /**
     * 绑定 开票终端
     * @param user
     * @param terminalList
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindTicketTerminal(User user, List<String> terminalList) {
        bindTag(user,terminalList,"ticketOpeningTerminal");
    }

    /**
     * 解绑 开票终端
     * @param user
     * @param terminalList
     */
    @Transactional(rollbackFor = Exception.class)
    public void unbindTicketTerminal(User user, List<String> terminalList) {
        unbindTag(user,terminalList,"ticketOpeningTerminal");
    }

    // 密码最后修改时间已满90天则需要修改密码
    private Boolean needModifyPassword(final Date pwdLastUpdateTime) {
        final LocalDate pwdLastUpdateDate = new DateTime(pwdLastUpdateTime).toLocalDate();
        return pwdLastUpdateDate.plusDays(90).compareTo(LocalDate.now()) <= 0;
    }

}
