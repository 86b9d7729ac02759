package com.calnelor.business.tenant.service;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.enums.BaseEnum;
import com.calnelor.business.enums.SourceTypeEnum;
import com.calnelor.business.messagebus.UserPubService;
import com.calnelor.constants.EnvProfile;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.dao.UserTagDao;
import com.calnelor.domain.tenant.TenantManagerDto;
import com.calnelor.entity.Account;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.entity.UserTag;
import com.calnelor.tenant.core.exception.UnknownException;
import com.calnelor.utils.RegExUtil;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@CacheConfig(cacheNames = {"AuthorizedUser", "User"})
@Service
public class UserService implements DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(UserService.class);

    private final AccountDao accountDao;

    private final UserDao userDao;

    private final UserTagDao userTagDao;


    private final RoleUserRelDao roleUserRelDao;

    private final TenantDao tenantDao;

    private final UserRedisCacheService userRedisCacheService;


    private final UserPubService userPubService;

    /**
     * 修改租户管理员
     */
    @Transactional(rollbackFor = Exception.class)
    public void changeTenantManager(String username, Long tenantId) {
        // Lookup order matters: the tenant-prefixed name is tried first, and the raw username only
        // if that finds nothing. A user stored under either form can be made manager.
        Tenant tenant = tenantDao.findById(tenantId)
                .orElseThrow(() -> new IllegalArgumentException("不存在该租户(" + tenantId + ")"));
        String tenantUsername = getDomainAccountName(username, tenant.getTenantCode());
        Optional<User> userOptional = findByTenantIdAndUsername(tenantId, tenantUsername);
        if (!userOptional.isPresent()) {
            userOptional = findByTenantIdAndUsername(tenantId, username);
            if (!userOptional.isPresent()) {
                throw new IllegalArgumentException("租户（" + tenant.getTenantName() + "），不存在用户名为(" + username + ")");
            }
        }
        User user = userOptional.get();
        // This rejects a found user whose own tenant id differs from the requested tenant.
        if (!tenantId.equals(user.getTenantId())) {
            throw new IllegalArgumentException("该用户不属于租户(" + tenantId + ")");
        }

        // When no user holds role 1 in this tenant, nothing is changed and no manager is assigned.
        List<RoleUserRel> rels = roleUserRelDao.findByRoleIdAndTenantId(1L, tenantId);
        if (!CollectionUtils.isEmpty(rels)) {
            List<RoleUserRel> roleUserRels = rels.stream().filter(rel -> user.getId().equals(rel.getUserId()))
                    .collect(Collectors.toList());
            // The user already holds role 1 here, so the method returns without deleting or adding
            // any relation.
            if (!CollectionUtils.isEmpty(roleUserRels)) {
                // 当前管理员，不做修改
                return;
            }
            // Only the first role-1 relation is replaced. Any further role-1 relations in the
            // tenant stay in place.
            RoleUserRel roleUserRel = rels.stream().findFirst().get();
            roleUserRelDao.delete(roleUserRel);

            RoleUserRel saveObj = new RoleUserRel();
            saveObj.setUserId(user.getId());
            saveObj.setTenantId(tenantId);
            saveObj.setRoleId(1L);
            // Flushing inside the transaction writes the new relation before the method returns.
            roleUserRelDao.saveAndFlush(saveObj);
            return;
        }
    }

    public List<TenantManagerDto> findTenantManager(List<Long> tenantIds) {
        return userDao.findTenantManager(tenantIds);
    }

    public String getDomainAccountName(String username, String tenantCode) {
        // For this tenant code, under the CRC profile, and for email or mobile usernames, the name
        // is returned without a tenant prefix.
        if ("wilmar".equalsIgnoreCase(tenantCode)) {
            return username;
        }
        if (EnvProfile.isCrcProfile) {
            return username;
        }
        if (RegExUtil.checkEmail(username)) {
            return username;
        }
        if (RegExUtil.checkMobile(username)) {
            return username;
        }
        // The check uses contains, not a prefix match. With tenant code "abc", "tom" becomes
        // "abctom", while "abctom" and "xabcx" are returned unchanged.
        if (!username.contains(tenantCode)) {
            username = tenantCode + username;
        }
        return username;
    }

    public User saveAndFlush(User user) {
        try {
            user = userDao.saveAndFlush(user);
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }


        Long accountId = user.getAccountId();
        Long tenantId = user.getTenantId();
        Account account = accountDao.findById(user.getAccountId())
                .orElseThrow(() -> new IllegalArgumentException("无法找到该账号(" + accountId + ")"));
        Tenant tenant = tenantDao.findById(user.getTenantId())
                .orElseThrow(() -> new IllegalArgumentException("无法找到该租户(" + tenantId + ")"));
        // The event is published with the account and tenant freshly loaded by id, before they are
        // attached to the returned user.
        userPubService.pub(user, account, tenant);

        // An existing association is replaced only when it is missing or has no create time, so a
        // loaded association is kept.
        if (user.getAccount() == null || user.getAccount().getCreateTime() == null) {
            user.setAccount(account);
        }
        if (user.getTenant() == null || user.getTenant().getCreateTime() == null) {
            user.setTenant(tenant);
        }
        return user;
    }


    /**
     * 登出
     *
     * @param userId  用户id
     * @param loginId 登录id
     */
    public void logoff(long userId, String loginId) {
        userRedisCacheService.cleanUserByUserIdAndLoginId(userId, loginId);
    }





    /**
     * 根据orgId和userId删除用户
     *
     * @param orgId  组织id
     * @param userId 用户id
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteByOrgIdAndId(long orgId, long userId) {
        userDao.deleteByOrgIdAndId(orgId, userId);
    }






    private User findOneValidUser(List<User> users) {
        User user = null;
        for (User item : users) {
            if (user != null) {
                continue;
            }
            user = item;
            if (item.getStatus() != null && 1 == item.getStatus()) {
                break;
            }
        }
        return user;
    }

    /**
     * 检查入参类型是否正确
     */
    public void checkUserModel(UserModel.Request.Save model){
        // A null source type defaults to INTERNAL. Any other value must resolve to a
        // SourceTypeEnum entry and is rewritten to that entry's own value.
        if(Objects.isNull(model.getSourceType())){
            model.setSourceType(SourceTypeEnum.INTERNAL.getSourceType());
        }else{
            //校验是否在enums中维护
            SourceTypeEnum sourceTypeEnum = BaseEnum.getEnum(SourceTypeEnum.class,model.getSourceType());
            if (Objects.isNull(sourceTypeEnum)) {
                throw new UnknownException("未知用户类型：sourceType:" + model.getSourceType());
            }
            model.setSourceType(sourceTypeEnum.getSourceType());
        }

    }

    /**
     * get user tag value
     *
     * @param userId  user id
     * @param tagName tag name
     * @return the value of the first matching tag, or null if there is none
     */
    public String getUserTag(Long userId, String tagName){
        List<UserTag> tagList = userTagDao.findByUserIdAndTagName(userId, tagName);
        if (tagList == null || CollectionUtils.isEmpty(tagList)) {
            return null;
        }
        // If several tags share the name, only the first one returned is used.
        UserTag userTag = tagList.get(0);
        return userTag.getTagValue();
    }
}
