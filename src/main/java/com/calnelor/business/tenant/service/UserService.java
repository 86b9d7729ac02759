package com.calnelor.business.tenant.service;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.account.service.AccountService;
import com.calnelor.business.externalservice.terminal.TerminalApiServiceImpl;
import com.calnelor.business.messagebus.UserPubService;
import com.calnelor.business.resource.service.ResourceService;
import com.calnelor.business.resource.service.ServiceApiService;
import com.calnelor.business.resource.service.ServicePackageService;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.AppDao;
import com.calnelor.dao.CompanyTenantRelDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserAppDao;
import com.calnelor.dao.UserDao;
import com.calnelor.dao.UserTagDao;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.entity.Account;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.User;
import com.calnelor.query.UserQueryHelper;
import com.calnelor.redis.lock.RedisLock;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.utils.RegExUtil;
import com.calnelor.utils.RoleUtils;
import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraph;
import io.geewit.data.jpa.essential.domain.EntityGraphs;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.validation.Validator;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@CacheConfig(cacheNames = {"AuthorizedUser", "User"})
@Service
public class UserService implements DisposableBean {
    // Per-thread holder of role/org/user relations; bindUserOrg clears it after each successful
    // item so the next item does not reuse relations left on this thread.
    private final static ThreadLocal<CachedRoleOrgUserRels> cachedRoleOrgUserRelsThreadLocal = new ThreadLocal<CachedRoleOrgUserRels>();
    private final static Logger logger = LoggerFactory.getLogger(UserService.class);
    private static final String EVENT_USERS_STATUS = "EVENT_USERS_STATUS";
    private static final String PRINTING_EQUIPMENT = "printingEquipment";  //打印设备日志事件
    private static final String TICKET_TERMINAL = "ticketOpeningTerminal"; //开票终端事件

    private final AppDao appDao;
    private final AccountDao accountDao;
    private final OrgService orgService;
    private final RoleService roleService;
    private final UserDao userDao;
    private final UserAppDao userAppDao;
    private final UserTagDao userTagDao;
    private final RoleDao roleDao;
    private final OrgStructDao orgStructDao;
    private final OrgUserRelDao orgUserRelDao;
    private final RoleUserRelDao roleUserRelDao;
    private final TenantDao tenantDao;
    private final AccountService accountService;
    private final ServicePackageService packageService;
    private final ServiceApiService serviceApiService;
    private final CacheManager cacheManager;
    private final RedisTemplate redisTemplate;
    private final UserRedisCacheService userRedisCacheService;
    private TerminalApiServiceImpl terminalApiService;
    private final Validator validator;
    private final ResourceService resourceService;
    private final CompanyTenantRelDao companyTenantRelDao;
    private final TenantPolicyService tenantPolicyService;

    // Grading management is on unless the property sets it false; tenants still need their own
    // policy enabled.
    @Value("${xforce.global.grading-managment.enable:true}")
    private boolean globalGradingEnabled;

    @Override
    public void destroy() {
    }
    public UserService(AppDao appDao, AccountDao accountDao, UserDao userDao,
                       UserAppDao userAppDao, UserTagDao userTagDao, RoleDao roleDao,
                       OrgStructDao orgStructDao, OrgUserRelDao orgUserRelDao, RoleUserRelDao roleUserRelDao,
                       TenantDao tenantDao, AccountService accountService,
                       OrgService orgService, RoleService roleService,
                       ServicePackageService packageService, ServiceApiService serviceApiService, CacheManager cacheManager,
                       RedisTemplate redisTemplate, UserRedisCacheService userRedisCacheService,
                       TerminalApiServiceImpl terminalApiService, Validator validator,
                       ResourceService resourceService, CompanyTenantRelDao companyTenantRelDao, TenantPolicyService tenantPolicyService,
                       UserPubService userPubService) {
        this.appDao = appDao;
        this.accountDao = accountDao;
        this.userDao = userDao;
        this.userAppDao = userAppDao;
        this.userTagDao = userTagDao;
        this.roleDao = roleDao;
        this.orgStructDao = orgStructDao;
        this.orgUserRelDao = orgUserRelDao;
        this.roleUserRelDao = roleUserRelDao;
        this.tenantDao = tenantDao;
        this.accountService = accountService;
        this.orgService = orgService;
        this.roleService = roleService;
        this.packageService = packageService;
        this.serviceApiService = serviceApiService;
        this.cacheManager = cacheManager;
        this.redisTemplate = redisTemplate;
        this.userRedisCacheService = userRedisCacheService;
        this.terminalApiService = terminalApiService;
        this.validator = validator;
        this.resourceService = resourceService;
        this.companyTenantRelDao = companyTenantRelDao;
        this.tenantPolicyService = tenantPolicyService;
        this.userPubService = userPubService;
    }
    public Page<User> page(UserModel.Request.Query query, Pageable pageable) {
        Page<User> page = this.page(query, pageable, EntityGraphs.named("User.graph"));
        return page;
    }

    public Page<User> page(UserModel.Request.Query query, Pageable pageable, EntityGraph entityGraph) {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        this.buildCurrentQuery(query, authorizedUser);
        final Specification<User> specification = UserQueryHelper.querySpecification(query);
        final Page<User> result;
        // A null graph loads users without the named entity graph.
        if(null == entityGraph) {
            result = this.userDao.findAll(specification, pageable);
        } else {
            result = this.userDao.findAll(specification, pageable, entityGraph);
        }
        // Detail mode loads org and role data for every user on the page, limited to the query's
        // org id.
        if (query.isDetail()) {
            for (User user : result) {
                fulfill(user, 0);
                fillOrgRoles(user, query.getOrgId());
            }
        }
        return result;
    }

    // Runs the given specification as is, without the signed-in user's grading scope.
    public Page<User> page(Specification<User> specification, Pageable pageable) {
        return this.userDao.findAll(specification, pageable);
    }

    public List<User> list(UserModel.Request.Query query, Sort sort) {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        this.buildCurrentQuery(query, authorizedUser);
        final Specification<User> specification = UserQueryHelper.querySpecification(query);
        List<User> list = this.userDao.findAll(specification, sort, EntityGraphs.named("User.graph"));
        return list;
    }

    // Runs the given specification as is, without the signed-in user's grading scope.
    public List<User> list(Specification<User> specification, Sort sort) {
        return this.userDao.findAll(specification, sort);
    }

    // Unlike page and list, this does not apply the signed-in user's grading scope.
    public Optional<User> findOne(UserModel.Request.Query query) {
        final Specification<User> specification = UserQueryHelper.queryOneSpecification(query);
        return this.userDao.findOne(specification);
    }

    // Counts without the grading scope, so it can differ from the total of page() for the same
    // query.
    public long count(UserModel.Request.Query query) {
        final Specification<User> specification = UserQueryHelper.querySpecification(query);
        return this.userDao.count(specification);
    }

    @Transactional(rollbackFor = Exception.class)
    public <S extends UserModel.Request.Save, U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto> UserModel.Request.SaveUserOutput<U, O, R, A> save(S model,
                                   boolean isRoleOverwrite,
                                   boolean isOrgOverwrite,
                                   boolean isTagOverwrite,
                                   boolean isAppOverwrite,
                                   boolean isMergeAccount, boolean isStrict) {

        User entity = new User();
        BeanUtils.copyProperties(model, entity, Stream.of("account").toArray(String[]::new));
        // A null tenant id is saved as tenant 0.
        long tenantId = model.getTenantId() != null ? model.getTenantId() : 0L;

        // Delegates as a one-element batch, so single and batch saves follow the same path.
        return save(tenantId, 0L, Stream.of(model).collect(Collectors.toList()), isRoleOverwrite, isOrgOverwrite, isTagOverwrite, isAppOverwrite, isMergeAccount, isStrict);
    }

    @Transactional(rollbackFor = Exception.class)
    public <S extends UserModel.Request.Save, U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto> UserModel.Request.SaveUserOutput<U, O, R, A> register(S model, String openId) {
        //从redis获取关联租户和角色id，并存信息存入数据库中
        Object bindInfo = redisTemplate.opsForValue().get("BIND_WX_MP_"+openId);
        Long tenantId = 0L;
        if(bindInfo != null) {
            String[] binds = bindInfo.toString().split("#");
            // Any other shape leaves tenant 0 and the roles already on the model; a non-numeric
            // part throws NumberFormatException before anything is saved.
            if (binds.length == 2) {
                tenantId = Long.parseLong(binds[0]);
                long roleId = Long.parseLong(binds[1]);
                // 设置角色
                Set<Long> roles = new HashSet<>();
                roles.add(roleId);
                model.setRoleIds(roles);
            }
            return save(tenantId.longValue(), 0L, Stream.of(model).collect(Collectors.toList()), false, false, false, false, false, false);
        } else {
            // No pending binding for this openId means nothing is saved and the caller gets null.
            return null;
        }


    }

    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long userId, int status){
        User existEntity = this.findById(userId);
        existEntity.setStatus(status);
        this.saveAndFlush(existEntity);
        // Published after saveAndFlush, so the status sent is the stored one.
        userPubService.sendUserToPubsub(existEntity, existEntity.getTenantId());
    }

    /**
     * 按当前用户的分级管理角色限定查询的组织范围
     * @param query
     * @param authorizedUser
     */
    public void buildCurrentQuery(UserModel.Request.Query query, IAuthorizedUser authorizedUser){
        // With no signed-in user the query is left unscoped.
        if(authorizedUser == null) return;
        // 租户开通角色分组 & 全局开通角色分组
        boolean tenantGradingEnabled = tenantPolicyService.tenantGradingManagementEnabled(authorizedUser.getTenantId());
        if(globalGradingEnabled && tenantGradingEnabled){
            Triple<Boolean, Set<Long>, Set<Long>> adminAndGradingRoles = RoleUtils.calcAdminAndGradingRoles(authorizedUser);
            boolean isAdmin = adminAndGradingRoles.getLeft();
            Set<Long> gradingRoleIds = adminAndGradingRoles.getMiddle();
            Set<Long> orgRoleIds = adminAndGradingRoles.getRight();
            // 当前用户所在组织列表
            Set<String> filterParentIds = new HashSet<>();

            if(orgRoleIds != null && !orgRoleIds.isEmpty()){
                // 查询所在组织ID
                Set<Long> orgIds = roleUserRelDao.findOrgIdsByTenantIdAndRoleIdsAndType(authorizedUser.getTenantId(), orgRoleIds);
                orgIds = orgIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
                if(!orgIds.isEmpty()){
                    // 所在组织ID列表
                    filterParentIds = orgStructDao.findParentIdsByTenantIdAndOrgIds(authorizedUser.getTenantId(), orgIds);
                }
            }

            if(gradingRoleIds != null && !gradingRoleIds.isEmpty()){
                List<String> gradingOrgParentIdsList = orgStructDao.listParentIdsByGradingRoleIds(gradingRoleIds);
                filterParentIds.addAll(gradingOrgParentIdsList);
            }

            // A non-admin with no reachable org gets an exception instead of an unfiltered list;
            // an admin with an empty set gets no org filter at all.
            if(filterParentIds != null && !filterParentIds.isEmpty()){
                query.setFilterOrgParentIds(filterParentIds);
            } else if(!isAdmin) {
                throw new InvalidParameterException("非管理员身份, 返回空列表");
            }
        } else {
            query.setIncludeIndependents(false);
        }
    }

    // Lock is keyed by userName while the existence check uses tenant and userCode; within the
    // lock, a second call for the same tenant and code returns the stored user unchanged.
    @RedisLock(lockPrefix = "userCreate", key = "userName")
    public User saveWithLock(UserModel.Request.Save model) {
        Optional<User> entityOptional = this.userDao
                .findByTenantIdAndUserCode(model.getTenantId(), model.getUserCode());

        if (entityOptional.isPresent()) {
            logger.info("查询到用户直接返回");
            return entityOptional.get();
        }

        User entity = new User();
        BeanUtils.copyProperties(model, entity, Stream.of("account").toArray(String[]::new));
        // A missing period time defaults to the moment of creation.
        if (entity.getUserPeriodTime() == null) {
            entity.setUserPeriodTime(new Date());
        }
        entity = this.saveAndFlush(entity);
        return entity;
    }

    // Outcome is recorded per item: a failing item gets result false and its message, and the loop
    // goes on to the next one.
    @Transactional(rollbackFor = Exception.class)
    public ResponseEntity<List<UserModel.Request.BindOrg>> bindUserOrg(List<UserModel.Request.BindOrg> bindOrgs){
        // A null or empty list returns a fail response with code "0".
        if (CollectionUtils.isEmpty(bindOrgs)){
            return ResponseEntity.fail("0", "输入数据为空");
        }
        List<UserModel.Request.BindOrg> resultOrgs = new ArrayList<>(bindOrgs.size());
        for(UserModel.Request.BindOrg bindOrd : bindOrgs){
            try {
                this.saveUserOrg(bindOrd);
                cachedRoleOrgUserRelsThreadLocal.remove();
                bindOrd.setResult(true);
            } catch (Exception e){
                logger.warn(e.getMessage(), e);
                bindOrd.setMsg(e.getMessage());
                bindOrd.setResult(false);
            }
            resultOrgs.add(bindOrd);
        }
        return ResponseEntity.ok(resultOrgs);
    }
    private void saveUserOrg(UserModel.Request.BindOrg bindOrg){
        String account = bindOrg.getAccount();
        AccountModel.Request.Login query = new AccountModel.Request.Login();
        // The account string is classed by shape: any "@" means email, a valid mobile number means
        // phone, anything else is a username.
        if (account.contains("@")){
            query.setEmail(account);
        } else if(RegExUtil.checkMobile(account)){
            query.setTelPhone(account);
        } else {
            query.setUsername(account);
        }
        Account accountDto = this.accountService.findOneByQuery(query);
        // An account id below 1 counts as not found.
        if (null == accountDto || accountDto.getAccountId() < 1){
            throw new IllegalArgumentException("账号不存在");
        } else {
            UserModel.Request.Query userQuery = new UserModel.Request.Query();
            userQuery.setAccountId(accountDto.getAccountId());
            // Only a positive tenant id narrows the user lookup; null or 0 matches the account's
            // users in any tenant.
            if (bindOrg.getTenantId() != null && bindOrg.getTenantId() > 0){
                userQuery.setTenantId(bindOrg.getTenantId());
            }
            List<OrgStruct> orgs = orgStructDao.findByTenantIdAndOrgCode(bindOrg.getTenantId(), bindOrg.getOrgCode());
            if (orgs.isEmpty()){
                throw new IllegalArgumentException("组织不存在");
            }
            // When several orgs share the code, the first one returned is used.
            OrgStruct orgStruct = orgs.get(0);
            // list() applies the caller's grading scope, so users outside it are not found here,
            // and a non-admin with no scope gets InvalidParameterException for this item.
            List<User> users = this.list(userQuery, Sort.unsorted());
            if (CollectionUtils.isEmpty(users)){
                this.createUserAndBindOrg(accountDto, orgStruct);
            } else {
                for(User user : users){
                    // One user in a tenant other than the org's fails the whole item.
                    if(!user.getTenantId().equals(orgStruct.getTenantId())){
                        String message = "用户("+user.getId()+")所在租户("+user.getTenantId()+")和组织("+orgStruct.getOrgId()+")所在租户("+orgStruct.getTenantId()+")不一致";
                        throw new IllegalArgumentException(message);
                    }
                    this.bindUserIdAndOrgId(user, orgStruct.getOrgId());
                }
            }

        }
    }
    private void createUserAndBindOrg(Account accountDto, OrgStruct org){
        final User entity = new User();
        entity.setAccountId(accountDto.getAccountId());
        entity.setUserNumber(accountDto.getTelPhone());
        entity.setUserName(accountDto.getEmail());
        entity.setStatus(1);
        User user = this.saveAndFlush(entity);
        if(!user.getTenantId().equals(org.getTenantId())){
            String message = "用户("+user.getId()+")所在租户("+user.getTenantId()+")和组织("+org.getOrgId()+")所在租户("+org.getTenantId()+")不一致";
            throw new IllegalArgumentException(message);
        }
        this.bindUserIdAndOrgId(user, org.getOrgId());
    }

    private void bindUserIdAndOrgId(User user, Long orgId){
        OrgUserRel orgUserRel = new OrgUserRel();
        orgUserRel.setFullSelectedFlag(true);
        orgUserRel.setOrgStructId(orgId);
        orgUserRel.setUserId(user.getId());
        orgUserRel.setTenantId(user.getTenantId());
        this.bindUserOrgs(Stream.of(orgUserRel).collect(Collectors.toList()),false);
    }

    @Transactional(rollbackFor = Exception.class)
    public ResponseEntity<List<UserModel.Request.BindRole>> bindUsersAndRoles(List<UserModel.Request.BindRole> bindRoles){
        List<UserModel.Request.BindRole> resultObj = new ArrayList<>(bindRoles.size());
        for (UserModel.Request.BindRole bindRole : bindRoles){
            try{
                bindRoleAndAccount(bindRole.getAccount(), bindRole.getTenantId(), bindRole.getRoleCode());
                bindRole.setResult(true);
                resultObj.add(bindRole);
            } catch (Exception e){
                logger.warn(e.getMessage(),  e);
                bindRole.setResult(false);
                bindRole.setMsg(e.getMessage());
                resultObj.add(bindRole);
            }
        }
        return ResponseEntity.ok(resultObj);
    }
    private void bindRoleAndAccount(String account, Long tenantId, String roleCode){
        AccountModel.Request.Login query = new AccountModel.Request.Login();
        // Unlike saveUserOrg there is no username case; anything without "@" is looked up as a
        // phone number.
        if (account.contains("@")){
            query.setEmail(account);
        } else {
            query.setTelPhone(account);
        }
        Account accountDto = this.accountService.findOneByQuery(query);
        if (null == accountDto || accountDto.getAccountId() < 1){
            throw new IllegalArgumentException("账号不存在");
        } else {
            UserModel.Request.Query userQuery = new UserModel.Request.Query();
            userQuery.setAccountId(accountDto.getAccountId());
            // Users of the account are matched in every tenant; the role is looked up only in the
            // given tenant.
            List<User> users = this.list(userQuery, Sort.unsorted());

            List<Role> roles = this.roleDao.findByTenantIdAndRoleCodes(tenantId, Stream.of(roleCode).collect(Collectors.toList()));
            // Exactly one role must match the code; none or several is rejected.
            if (!CollectionUtils.isEmpty(roles) && roles.size() <= 1){
                List<RoleUserRel> roleUserRels = new ArrayList<>(users.size());
                for (User user : users){
                    RoleUserRel roleUserRel = new RoleUserRel();
                    roleUserRel.setTenantId(tenantId);
                    roleUserRel.setRole(roles.get(0));
                    roleUserRel.setUserId(user.getId());
                    roleUserRel.setRoleId(roles.get(0).getId());
                    // Example matches on all non-null fields (tenant, role, user, role id), so a
                    // user already holding the role is skipped instead of getting a duplicate
                    // link.
                    Example<RoleUserRel> example = Example.of(roleUserRel);
                    if(this.roleUserRelDao.exists(example)) {
                        continue;
                    }
                    roleUserRels.add(roleUserRel);
                }
                if(!CollectionUtils.isEmpty(roleUserRels))
                    roleUserRels.forEach(this.roleUserRelDao::saveAndFlush);
            } else {
                throw new IllegalArgumentException("角色不存在或者为多个");
            }

        }
    }

    private final UserPubService userPubService;
}
