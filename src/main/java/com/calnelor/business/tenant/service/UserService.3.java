package com.calnelor.business.tenant.service;
import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.account.service.AccountService;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.dao.UserTagDao;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.entity.Account;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.User;
import com.calnelor.entity.UserTag;
import com.calnelor.query.OrgQueryHelper;
import com.calnelor.query.UserQueryHelper;
import com.calnelor.utils.DateUtils;
import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraph;
import io.geewit.data.jpa.essential.domain.EntityGraphs;
import io.geewit.web.utils.JsonUtils;
import java.util.ArrayList;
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
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * User lookups and saves. Single-user reads by id and loginId go through userRedisCacheService.
 */
@CacheConfig(cacheNames = { "AuthorizedUser", "User" })
@Service
public class UserService implements DisposableBean {
    private static final Logger logger = LoggerFactory.getLogger(UserService.class);

    private final UserDao userDao;
    private final UserTagDao userTagDao;
    private final OrgStructDao orgStructDao;
    private final TenantDao tenantDao;
    private final AccountService accountService;

    private final UserRedisCacheService userRedisCacheService;

    /**
     * 查询用户(如果marge=true则，如果用户存在两份记录以上，报错)
     */
    public Optional<User> findUserByTenantIdAndUserCode(Long tenantId, String userCode,Boolean marge, EntityGraph entityGraph) {
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setTenantId(tenantId);
        query.setUserCode(userCode);
        List<User> users = null;
        if(entityGraph == null){
            users = userDao.findAll(UserQueryHelper.querySpecification(query));
        }else{
            users = userDao.findAll(UserQueryHelper.querySpecification(query),entityGraph);
        }
        // No match yields an empty Optional, never an exception.
        if(CollectionUtils.isEmpty(users)){
            return Optional.empty();
        }
        // With marge set, more than one match is an error instead of a choice between rows. marge
        // is unboxed, so it must not be null.
        if(marge){
            if(users.size() > 1){
                logger.error("合并的用户存在两条以上记录tenantId:{},userCode:{},marge:{}:size:{}",tenantId,userCode,marge,users.size());
                throw new IllegalStateException("合并的用户存在两条以上记录 userCode:" + userCode);
            }
        }
        User user = findOneValidUser(users);
        return Optional.of(user);
    }

    /**
     * 通过租户id和账户id查询用户
     *
     * @param tenantId 租户id
     * @param accountId 账户id
     *
     * @return User
     *
     */
    public User findUserByTenantIdAndAccountId(Long tenantId, Long accountId) {
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setAccountId(accountId);
        query.setTenantId(tenantId);
        // Only users with status 1 match. When several match, the first row is returned, and null
        // is returned when none match.
        query.setStatus(1);

        List<User> userList = userDao.findAll(UserQueryHelper.querySpecification(query), EntityGraphs.named("User.graph"));
        if (!CollectionUtils.isEmpty(userList)) {
            return userList.get(0);
        }
        return null;
    }

    /**
     * 通过租户id和账户id查询用户(无状态)
     *
     * @param tenantId 租户id
     * @param accountId 账户id
     *
     * @return User
     *
     */
    public User findUserByTenantIdAndAccountIdWithoutStatus(Long tenantId, Long accountId) {
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setAccountId(accountId);
        query.setTenantId(tenantId);

        // Same lookup as above without the status filter, so disabled users are returned too.
        List<User> userList = userDao.findAll(UserQueryHelper.querySpecification(query), EntityGraphs.named("User.graph"));
        if (!CollectionUtils.isEmpty(userList)) {
            return userList.get(0);
        }
        return null;
    }

    /**
     * 校验用户代码唯一性
     */
    public void validExistsByTenantIdAndUserCode(long tenantId, Long userId, String userCode) {
        logger.info("validExistsByTenantIdAndUserCode-tenantId:{},userCode:{}", tenantId, userCode);
        Assert.hasText(userCode, "用户代码不能为空");
        List<Long> ids = userDao.selectIdsByTenantIdAndUserCode(tenantId, userCode);
        // Passes when no user holds the code, or when the ids include userId. Updating a user with
        // its own code therefore passes. A null userId means a new user, so any existing holder is
        // a conflict.
        if (!CollectionUtils.isEmpty(ids) && (userId == null || !ids.contains(userId))) {
            String message = "用户代码(" + userCode + ")冲突";
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * 保存用户(租户详情中的员工管理)
     *
     * @param tenantId 租户id
     * @param orgStruct  组织架构
     * @param userSaveModel  用户
     * @param isRoleOverwrite  绑定角色是否覆盖
     * @param isOrgOverwrite  绑定机构是否覆盖
     * @param isTagOverwrite  标签是否覆盖
     * @param isAppOverwrite  应用是否覆盖
     * @param isMergeAccount  合并账户
     * @param isStrict 是否严格模式
     *
     * @return SaveUserOutput
     *
     */
    @Transactional(rollbackFor = Exception.class)
    public <S extends UserModel.Request.Save, U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto>
    UserModel.Request.SaveUserOutput<U, O, R, A> save(
            long tenantId,
            OrgStruct orgStruct,
            S userSaveModel,
            boolean isRoleOverwrite,
            boolean isOrgOverwrite,
            boolean isTagOverwrite,
            boolean isAppOverwrite,
            boolean isMergeAccount,
            boolean isStrict) {
        // Unlike the list-based save, the tenant must always exist here. A tenantId of 0 fails
        // this check.
        if (!tenantDao.existsById(tenantId)) {
            throw new IllegalArgumentException("不合法的租户id(" + tenantId + ")");
        }
        // Wraps the single model in a list so both entry points share the list-based save. Here
        // the modules come from the model itself.
        List<S> models = Stream.of(userSaveModel).collect(Collectors.toList());
        List<OrgUserRel> orgUserRels = new ArrayList<>();
        List<RoleUserRel> roleUserRels = new ArrayList<>();
        UserModel.Request.SaveUserInput<S, O, U, R, A> saveUserInput = new UserModel.Request.SaveUserInput(tenantId, orgStruct, models, orgUserRels, roleUserRels, userSaveModel.getModules(),isRoleOverwrite, isOrgOverwrite, isAppOverwrite, isTagOverwrite, isMergeAccount, isStrict);

        UserModel.Request.SaveUserOutput<U, O, R, A> saveUserOutput = save(saveUserInput);
        return saveUserOutput;
    }

    /**
     *
     * 保存用户(api)
     *
     * @param tenantId 租户id
     * @param orgId  组织架构id
     * @param models user
     * @param isRoleOverwrite 角色是否覆盖
     * @param isOrgOverwrite 机构是否覆盖
     * @param isTagOverwrite 标签是否覆盖
     * @param isAppOverwrite 应用是否覆盖
     * @param isMergeAccount 合并账户
     * @param isStrict 是否严格模式
     *
     * @return SaveUserOutput
     *
     */
    @Transactional(rollbackFor = Exception.class)
    public <S extends UserModel.Request.Save, U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto>
    UserModel.Request.SaveUserOutput<U, O, R, A> save(
            long tenantId,
            long orgId,
            List<S> models,
            boolean isRoleOverwrite,
            boolean isOrgOverwrite,
            boolean isTagOverwrite,
            boolean isAppOverwrite,
            boolean isMergeAccount,
            boolean isStrict) {
        // An empty or null list is rejected before any lookup.
        if (CollectionUtils.isEmpty(models)) {
            throw new IllegalArgumentException("没有有效报文");
        }

        // A tenantId of 0 or less skips the tenant check. The organization is then looked up by id
        // alone.
        if (tenantId > 0 && !tenantDao.existsById(tenantId)) {
            throw new IllegalArgumentException("不合法的租户id(" + tenantId + ")");
        }
        OrgStruct orgStruct = null;
        // An orgId of 0 or less means no organization, and orgStruct stays null.
        if (orgId > 0) {
            Optional<OrgStruct> orgStructOptional;
            if (tenantId > 0) {
                OrgModel.Request.Query query = new OrgModel.Request.Query();
                query.setTenantId(tenantId);
                query.setOrgId(orgId);
                orgStructOptional = orgStructDao.findOne(
                        OrgQueryHelper.querySpecification(query),
                        EntityGraphs.named("Org.graph"));
            } else {
                orgStructOptional = orgStructDao.findById(orgId, EntityGraphs.named("Org.graph"));
            }
            // One message covers both an unknown organization and an organization belonging to
            // another tenant.
            if (!orgStructOptional.isPresent()) {
                String message = "不合法的组织id(" + orgId + ")和租户id(" + tenantId + ")";
                logger.warn(message);
                throw new IllegalArgumentException(message);
            }
            orgStruct = orgStructOptional.get();
        }

        List<OrgUserRel> orgUserRels = new ArrayList<>();
        List<RoleUserRel> roleUserRels = new ArrayList<>();
        UserModel.Request.SaveUserInput<S, O, U, R, A> saveUserInput
                = new UserModel.Request.SaveUserInput(
                tenantId,
                orgStruct,
                models,
                orgUserRels,
                roleUserRels,
                null,//model中有自己的模块
                isRoleOverwrite,
                isOrgOverwrite,
                isTagOverwrite,
                isAppOverwrite,
                isMergeAccount,
                isStrict);

        UserModel.Request.SaveUserOutput<U, O, R, A> saveUserOutput = save(saveUserInput);
        return saveUserOutput;
    }

    /**
     * 修改用户(租户详情中的员工管理)
     *
     * @return User
     */
    @Transactional(rollbackFor = Exception.class)
    public User update(long userId, UserModel.Request.Save model) {
        User existEntity = findById(userId);
        // A blank code is stored as null rather than as an empty or whitespace string.
        if (StringUtils.isBlank(model.getUserCode())) {
            model.setUserCode(null);
        }
        // The account property is excluded from the copy, so the model cannot replace the user's
        // linked account.
        BeanUtils.copyProperties(model, existEntity, Stream.of("account").toArray(String[]::new));
        User user = saveAndFlush(existEntity);
        // Tags are saved in overwrite mode, so tag fields missing from the model blank the stored
        // tags.
        saveUserTags(user.getId(), model, true);
        bindApps(user, model.getAppIds(), true, false);
        bindOrgs(user.getTenantId(), user.getId(), model.getOrgIds(), model.getModules(), true, false, false);
        return user;
    }

    /**
     * 保存用户标签数据
     */
    public void saveUserTags(long userId, UserModel.Request.Save model, boolean isOverwrite) {
        saveUserTags(
                userId,
                model.getInvoiceType(),
                model.getPrintingEquipment(),
                model.getTicketOpeningTerminal(),
                model.getBusinessExtensionAttribute(),
                isOverwrite);
    }

    /**
     * 保存用户标签数据
     */
    public void saveUserTags(
            long userId,
            String invoiceType,
            String printingEquipment,
            String ticketOpeningTerminal,
            Object businessExtensionAttribute,
            boolean isOverwrite) {
        UserTag userTagTicketOpeningTerminal = null;
        UserTag userTagPrintingEquipment = null;
        UserTag userTagInvoiceType = null;
        UserTag userTagBusinessExtensionAttribute = null;
        List<UserTag> userTags = userTagDao.findByUserId(userId);
        for (UserTag userTag : userTags) {
            userTag.setUser(null);
            if ("ticketOpeningTerminal".equals(userTag.getTagName())) {
                userTagTicketOpeningTerminal = userTag;
            } else if ("printingEquipment".equals(userTag.getTagName())) {
                userTagPrintingEquipment = userTag;
            } else if ("invoiceType".equals(userTag.getTagName())) {
                userTagInvoiceType = userTag;
            } else if ("businessExtensionAttribute".equals(userTag.getTagName())) {
                userTagBusinessExtensionAttribute = userTag;
            }
        }
        // A tag row missing for this user is created here, but it is only persisted if it lands in
        // saveTags below.
        if (userTagTicketOpeningTerminal == null) {
            userTagTicketOpeningTerminal = new UserTag();
            userTagTicketOpeningTerminal.setUserId(userId);
            userTagTicketOpeningTerminal.setTagName("ticketOpeningTerminal");
        }
        if (userTagPrintingEquipment == null) {
            userTagPrintingEquipment = new UserTag();
            userTagPrintingEquipment.setUserId(userId);
            userTagPrintingEquipment.setTagName("printingEquipment");
        }
        if (userTagInvoiceType == null) {
            userTagInvoiceType = new UserTag();
            userTagInvoiceType.setUserId(userId);
            userTagInvoiceType.setTagName("invoiceType");
        }
        if (userTagBusinessExtensionAttribute == null) {
            userTagBusinessExtensionAttribute = new UserTag();
            userTagBusinessExtensionAttribute.setUserId(userId);
            userTagBusinessExtensionAttribute.setTagName("businessExtensionAttribute");
        }
        List<UserTag> saveTags = new ArrayList<>();
        // Blank strings and the literal placeholders "null", "[]" and "{}" count as no value. This
        // tag does not treat a quoted empty string ("\"\"") as a placeholder, unlike the three
        // tags below.
        if (!StringUtils.isBlank(ticketOpeningTerminal) && !"null".equals(ticketOpeningTerminal) && !"[]".equals(ticketOpeningTerminal) && !"{}".equals(ticketOpeningTerminal)) {
            userTagTicketOpeningTerminal.setTagValue(ticketOpeningTerminal);
            saveTags.add(userTagTicketOpeningTerminal);
        } else if (isOverwrite) {
            userTagTicketOpeningTerminal.setTagValue("");
            saveTags.add(userTagTicketOpeningTerminal);
        }
        if (!StringUtils.isBlank(printingEquipment) && !"null".equals(printingEquipment) && !"[]".equals(printingEquipment) && !"{}".equals(printingEquipment) && !"\"\"".equals(printingEquipment)) {
            userTagPrintingEquipment.setTagValue(printingEquipment);
            saveTags.add(userTagPrintingEquipment);
        } else if (isOverwrite) {
            userTagPrintingEquipment.setTagValue("");
            saveTags.add(userTagPrintingEquipment);
        }
        if (!StringUtils.isBlank(invoiceType) && !"null".equals(invoiceType) && !"[]".equals(invoiceType) && !"{}".equals(invoiceType) && !"\"\"".equals(invoiceType)) {
            userTagInvoiceType.setTagValue(invoiceType);
            saveTags.add(userTagInvoiceType);
        } else if (isOverwrite){
            userTagInvoiceType.setTagValue("");
            saveTags.add(userTagInvoiceType);
        }
        try {
            // 扩展字段值json化
            String businessExtensionAttributeJson = JsonUtils.toJson(businessExtensionAttribute);
            if (!StringUtils.isBlank(businessExtensionAttributeJson) && !"null".equals(businessExtensionAttributeJson) && !"[]".equals(businessExtensionAttributeJson) && !"{}".equals(businessExtensionAttributeJson) && !"\"\"".equals(businessExtensionAttributeJson)) {
                userTagBusinessExtensionAttribute.setTagValue(businessExtensionAttributeJson);
                saveTags.add(userTagBusinessExtensionAttribute);
            } else if (isOverwrite){
                userTagBusinessExtensionAttribute.setTagValue("");
                saveTags.add(userTagBusinessExtensionAttribute);
            }
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            if(isOverwrite){
                userTagBusinessExtensionAttribute.setTagValue("");
                saveTags.add(userTagBusinessExtensionAttribute);
            }
        }
        // Each tag is flushed on its own, so a failure here can leave earlier tags written within
        // the caller's transaction.
        saveTags.forEach(userTag -> userTagDao.saveAndFlush(userTag));
    }


    /**
     * 查询用户(无缓存)
     *
     * @return User
     */
    public User findById(Long userId) {
        // Reads straight from the database with extra-info dimension 0, never through the Redis
        // user cache.
        return findById(userId, 0);
    }

    /**
     * 查询用户
     */
    public User findById(Long userId, int extraInfoDimension) {
        String message = "未找到用户实体(" + userId + ")";
        User user = userDao.findById(userId, EntityGraphs.named("User.graph"))
                .orElseThrow(() -> new IllegalArgumentException(message));
        fulfill(user, extraInfoDimension);
        setUserTags(user);
        return user;
    }

    /**
     * 查询用户
     */
    public User findByLoginId(long userId, String loginId, String modules, int extraInfoDimension) {
        logger.info("findByLoginId,userId:{},loginId:{},extraInfoDimension:{}", userId, loginId, extraInfoDimension);
        // A null tenantId disables the tenant match, so any tenant's user with this id is
        // returned.
        return findByTenantIdAndUserIdAndLoginId(null, userId, loginId, modules, extraInfoDimension);
    }

    /**
     * 查询用户
     */
    public User findByTenantIdAndUserId(long tenantId, long userId, String modules, Integer extraInfoDimension) {
        return findByTenantIdAndUserIdAndLoginId(tenantId, userId, null, modules, extraInfoDimension);
    }

    /**
     * 查询用户
     */
    public User findByTenantIdAndUserIdAndLoginId(Long tenantId, long userId, String loginId, String modules, Integer extraInfoDimension) {
        logger.info("findByTenantIdAndUserIdAndLoginId(tenantId:{},userId:{},loginId:{},modules:{},extraInfoDimension:{})",
                tenantId, userId, loginId, modules, extraInfoDimension);
        // Checks the Redis copy first. A cache hit skips the database, so the tenant check below
        // is the only thing that stops a user being returned under the wrong tenant.
        Optional<User> optionalUser = userRedisCacheService.getUserByUserIdAndLoginId(userId, loginId);
        User user = null;
        boolean caching = false;
        if (optionalUser.isPresent()) {
            user = optionalUser.get();
            if (tenantId != null && tenantId > 0 && !tenantId.equals(user.getTenantId())) {
                throw new IllegalArgumentException("未找到用户实体(tenantId:" + tenantId + ", userId:" + userId + ")");
            }
            // extraInfoDimension is a bit mask. A cached user is reloaded only when it lacks some
            // requested bits, and the new mask keeps the bits it already had. For example, cached
            // 1 and requested 2 gives 1 & 2 = 0, so it reloads with 1 | 2 = 3. Cached 3 and
            // requested 1 gives 3 & 1 = 1, so the cached copy is used as is.
            if (extraInfoDimension != null && extraInfoDimension > 0 && (user.getCachedExtraInfoDimension() & extraInfoDimension) != extraInfoDimension) {
                extraInfoDimension |= user.getCachedExtraInfoDimension();
                caching = true;
            }
        } else {

            if (tenantId != null && tenantId > 0) {
                String message = "未找到用户实体(tenantId:" + tenantId + ", userId:" + userId + ")";
                UserModel.Request.Query query = new UserModel.Request.Query();
                query.setUserId(userId);
                query.setTenantId(tenantId);
                user = userDao.findOne(
                        UserQueryHelper.querySpecification(query),
                        EntityGraphs.named("User.graph"))
                        .orElseThrow(() -> new IllegalArgumentException(message));
            } else {
                String message = "未找到用户实体(userId:" + userId + ")";
                user = userDao.findById(userId, EntityGraphs.named("User.graph"))
                        .orElseThrow(() -> new IllegalArgumentException(message));
            }
            caching = true;
        }
        // A cache miss always stores the result. A hit stores it again only when the mask grew.
        // The modules passed in replace the cached modules only on these paths.
        if (caching) {
            user.setModules(modules);
            user.setCachedExtraInfoDimension(extraInfoDimension);
            fulfill(user, extraInfoDimension);
            userRedisCacheService.pubUserByUserIdAndLoginId(user, userId, loginId);
        }
        // Tags are loaded on every return, including cache hits, so they are never served from the
        // cached copy.
        setUserTags(user);
        return user;
    }

    /**
     * 用户登录
     */
    public User login(AccountModel.Request.Login login, int extraInfoDimension) {
        Account account = accountService.findOneByLogin(login);

        accountService.validPassword(login, account);

        List<User> users = userDao.findByAccountId(account.getAccountId());
        if (users.isEmpty()) {
            String message = "未找到用户实体(accountId:" + account.getAccountId() + ")";
            throw new IllegalArgumentException(message);
        }
        // Users with status 0, or with an expiry date that DateUtils.afterNow rejects, cannot log
        // in. The failed-password check above runs before any user lookup.
        users = users.stream().filter(e -> e.getStatus() != 0 && (e.getExpiredDate() == null || DateUtils.afterNow(e.getExpiredDate(), true))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(users)) {
            String message = "未找到有效状态的用户实体(accountId:" + account.getAccountId() + ")";
            throw new IllegalArgumentException(message);
        }
        // tenantIds is built only from the users that passed the filter. The first of those users
        // is the one returned.
        Set<Long> tenantIds = users.stream().map(User::getTenantId).collect(Collectors.toSet());
        Boolean changePwd = needModifyPassword(account.getPwdLastUpdateTime());
        // The change-password flag is ORed, so a flag already set on the account stays set even
        // when the password age check says no change is needed.
        account.setChangePasswordFlag(changePwd ||  account.getChangePasswordFlag());
        User user = users.get(0);
        user.setTenantIds(tenantIds);
        user.setAccount(account);
        fulfill(user, extraInfoDimension);
        // These are set after fulfill, so the account's username, email and phone are what the
        // caller sees.
        user.setUsername(account.getUsername());
        user.setEmail(account.getEmail());
        user.setMobile(account.getTelPhone());
        return user;
    }

    /**
     * 查询用户
     */
    public User findByUsername(String username, int extraInfoDimension) {
        Account account = accountService.findOneByUsername(username);
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setAccountId(account.getAccountId());
        Set<Long> tenantIds = null;
        List<User> users = list(query, Sort.unsorted());
        if (users.isEmpty()) {
            String message = "未找到用户实体(accountId:" + account.getAccountId() + ")";
            throw new IllegalArgumentException(message);
        }
        tenantIds = users.stream().map(User::getTenantId).collect(Collectors.toSet());
        // Prefers a user with status 1 and otherwise falls back to the first row. tenantIds is
        // attached only when such a user exists.
        Optional<User> optionalUser = users.stream().filter(u -> 1 == u.getStatus()).findFirst();
        User user = users.get(0);
        if (optionalUser.isPresent()) {
            user = optionalUser.get();
            user.setTenantIds(tenantIds);
        }

        user.setAccount(account);
        user.setUsername(account.getUsername());
        user.setEmail(account.getEmail());
        user.setMobile(account.getTelPhone());
        fulfill(user, extraInfoDimension);
        setUserTags(user);
        return user;
    }

}
