/*
 * Manages a tenant's users: scoped paging and lookups, and a multi-step save that resolves or
 * creates an account and a user and then binds tags, orgs, roles and apps. It also covers login
 * and cached reads, tag editing, privilege copying, batch sync and Excel export. Queries pass
 * through buildCurrentQuery, which can narrow results to the org paths reachable through the
 * caller's grading roles. Loaded users pass through fulfill, which adds the account, tenant, roles
 * and further data for each bit of an extra-info mask. Role and org relation rows go through
 * bindUserRoles and bindUserOrgs, which either save at once or collect rows in a per-thread
 * buffer. commitBindUserRoles and commitBindUserOrgs save that buffer later, and
 * removeCachedRoleOrgUserRelsThreadLocal must then clear it.
 */
package com.calnelor.business.tenant.service;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.account.service.AccountService;
import com.calnelor.business.enums.BaseEnum;
import com.calnelor.business.enums.SourceTypeEnum;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.externalservice.terminal.TerminalApiServiceImpl;
import com.calnelor.business.externalservice.terminal.model.MsDeviceInfo;
import com.calnelor.business.externalservice.terminal.model.MsTerminalQueryResponseInfo;
import com.calnelor.business.messagebus.UserPubService;
import com.calnelor.business.resource.service.ResourceService;
import com.calnelor.business.resource.service.ServiceApiService;
import com.calnelor.business.resource.service.ServicePackageService;
import com.calnelor.business.tenant.dto.RoleAccountImportDto;
import com.calnelor.business.tenant.dto.UserExportDTO;
import com.calnelor.business.tenant.dto.UserOrgExportDTO;
import com.calnelor.business.tenant.dto.UserRoleExportDTO;
import com.calnelor.business.tenant.dto.UserTagDTO;
import com.calnelor.business.tenant.dto.UserTerminalDTO;
import com.calnelor.config.ImportExportThreadPool;
import com.calnelor.constants.EnvProfile;
import com.calnelor.constants.ResponseCode;
import com.calnelor.constants.RoleTypeEnum;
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
import com.calnelor.domain.account.AccountType;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.resource.RequestUri;
import com.calnelor.domain.resource.RequestUriAuthz;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.tenant.TenantManagerDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.domain.user.UserExportDto;
import com.calnelor.domain.user.view.ExtraInfo;
import com.calnelor.entity.Account;
import com.calnelor.entity.App;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.entity.UserApp;
import com.calnelor.entity.UserTag;
import com.calnelor.query.OrgQueryHelper;
import com.calnelor.query.UserQueryHelper;
import com.calnelor.redis.lock.RedisLock;
import com.calnelor.tenant.core.exception.UnknownException;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.OrgType;
import com.calnelor.utils.DateUtils;
import com.calnelor.utils.ObjectCheckAndExcuteUtils;
import com.calnelor.utils.OrgUtils;
import com.calnelor.utils.RegExUtil;
import com.calnelor.utils.RequestMappingHelper;
import com.calnelor.utils.RoleUtils;
import com.google.common.collect.Lists;
import io.geewit.core.jackson.view.View;
import io.geewit.core.utils.enums.BinaryUtils;
import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.core.utils.tree.TreeUtils;
import io.geewit.data.jpa.essential.domain.EntityGraph;
import io.geewit.data.jpa.essential.domain.EntityGraphs;
import io.geewit.data.jpa.essential.search.DynamicSpecifications;
import io.geewit.data.jpa.essential.search.Operator;
import io.geewit.data.jpa.essential.search.SearchFilter;
import io.geewit.web.utils.JsonUtils;
import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.persistence.criteria.Predicate;
import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.groups.Default;
import lombok.Builder;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import static io.geewit.core.utils.enums.BinaryUtils.hasAny;
import static io.geewit.core.utils.enums.BinaryUtils.is;

/**
 * Entries for this service are kept in the "AuthorizedUser" and "User" caches.
 *
 * User lookups and saves. Single-user reads by id and loginId go through userRedisCacheService.
 *
 * Service that binds users to roles and orgs. Relation rows can be buffered per thread and saved
 * together in one batch later. Callers that buffer must call the matching commit method and then
 * removeCachedRoleOrgUserRelsThreadLocal.
 */
@CacheConfig(cacheNames = {"AuthorizedUser", "User"})
@Service
public class UserService implements DisposableBean {
    // Per-thread buffer of relation rows that bindUserRoles and bindUserOrgs collect when asked to
    // cache. It stays on the thread until removeCachedRoleOrgUserRelsThreadLocal (or the remove in
    // bindUserOrg) clears it. A pooled thread that skips the clear carries the rows into whatever
    // it runs next, where a commit or an unbuffered bind saves them again.
    private final static ThreadLocal<CachedRoleOrgUserRels> cachedRoleOrgUserRelsThreadLocal = new ThreadLocal<CachedRoleOrgUserRels>();
    private final static Logger logger = LoggerFactory.getLogger(UserService.class);
    private static final String EVENT_USERS_STATUS = "EVENT_USERS_STATUS";
    private static final String PRINTING_EQUIPMENT = "printingEquipment";  //打印设备日志事件
    private static final String TICKET_TERMINAL = "ticketOpeningTerminal"; //开票终端事件
    // Role types that the global role list binds, one pass each.
    private static final Set<Integer> GLOBAL_LIST_ROLE_TYPES = Stream.of(RoleTypeEnum.GLOBAL.getType(), RoleTypeEnum.PRE.getType()).collect(Collectors.toSet());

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
    // Raw template, used only by register to read the bind entry stored under a key made from the
    // openId.
    private final RedisTemplate redisTemplate;
    // Cache of users keyed by user id and login id. findByTenantIdAndUserIdAndLoginId reads and
    // refills it, and logoff removes an entry.
    private final UserRedisCacheService userRedisCacheService;
    private TerminalApiServiceImpl terminalApiService;
    // Bean Validation validator. The batch sync checks each StandardCreate against the Default
    // group with it before any account or user is written.
    private final Validator validator;
    private final ResourceService resourceService;
    private final CompanyTenantRelDao companyTenantRelDao;
    private final TenantPolicyService tenantPolicyService;
    // This bean's proxy: calls through it pass the aspects (saveWithLock's lock) that self-calls skip.
    private final UserService self;

    // Defaults to true when the property is absent. Grading-based scoping in buildCurrentQuery
    // applies only when this flag and the tenant's own grading policy are both on.
    @Value("${xforce.global.grading-managment.enable:true}")
    private boolean globalGradingEnabled;

    // Required by DisposableBean. The body is empty, so bean shutdown releases nothing and leaves
    // every thread's relation buffer as it is.
    @Override
    public void destroy() {
    }
    // Everything is constructor-injected. self is marked @Lazy so the container can hand this bean
    // a reference to itself while the bean is still being built, instead of failing on the cycle.
    public UserService(AppDao appDao, AccountDao accountDao, UserDao userDao,
                       UserAppDao userAppDao, UserTagDao userTagDao, RoleDao roleDao,
                       OrgStructDao orgStructDao, OrgUserRelDao orgUserRelDao, RoleUserRelDao roleUserRelDao,
                       TenantDao tenantDao, AccountService accountService,
                       OrgService orgService, RoleService roleService,
                       ServicePackageService packageService, ServiceApiService serviceApiService, CacheManager cacheManager,
                       RedisTemplate redisTemplate, UserRedisCacheService userRedisCacheService,
                       TerminalApiServiceImpl terminalApiService, Validator validator,
                       ResourceService resourceService, CompanyTenantRelDao companyTenantRelDao, TenantPolicyService tenantPolicyService,
                       UserPubService userPubService, @Lazy UserService self) {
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
        this.self = self;
    }
    // Default page: rows are loaded with the named entity graph User.graph, so the associations
    // that graph declares come back in the same query as the page.
    public Page<User> page(UserModel.Request.Query query, Pageable pageable) {
        return this.page(query, pageable, EntityGraphs.named("User.graph"));
    }

    // Applies the caller's grading scope first, which may throw InvalidParameterException for a
    // non-admin with no org scope. The query is then turned into a JPA Specification and run with
    // or without an entity graph. A null graph falls back to the plain findAll.
    public Page<User> page(UserModel.Request.Query query, Pageable pageable, EntityGraph entityGraph) {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        this.buildCurrentQuery(query, authorizedUser);
        final Specification<User> specification = UserQueryHelper.querySpecification(query);
        final Page<User> result;
        if(null == entityGraph) {
            result = this.userDao.findAll(specification, pageable);
        } else {
            result = this.userDao.findAll(specification, pageable, entityGraph);
        }
        // Detail mode costs extra queries per row. Each user is filled in place with dimension 0
        // (account, tenant, roles), and when the query carries an orgId, also with its org roles
        // in that org.
        if (query.isDetail()) {
            for (User user : result) {
                fulfill(user, 0);
                fillOrgRoles(user, query.getOrgId());
            }
        }
        return result;
    }

    // The caller's specification is used as is, so no grading scope is applied here.
    public Page<User> page(Specification<User> specification, Pageable pageable) {
        return this.userDao.findAll(specification, pageable);
    }

    // Same scoping as page but unpaged. Rows load with User.graph and are not passed through
    // fulfill, so account and tenant fields hold only what the graph fetched.
    public List<User> list(UserModel.Request.Query query, Sort sort) {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        this.buildCurrentQuery(query, authorizedUser);
        final Specification<User> specification = UserQueryHelper.querySpecification(query);
        return this.userDao.findAll(specification, sort, EntityGraphs.named("User.graph"));
    }

    // The specification is taken as given, with no grading scope and no entity graph.
    public List<User> list(Specification<User> specification, Sort sort) {
        return this.userDao.findAll(specification, sort);
    }

    // Uses queryOneSpecification and skips buildCurrentQuery. Spring Data's findOne fails with an
    // IncorrectResultSizeDataAccessException when more than one row matches.
    public Optional<User> findOne(UserModel.Request.Query query) {
        final Specification<User> specification = UserQueryHelper.queryOneSpecification(query);
        return this.userDao.findOne(specification);
    }

    // Counts with the same specification builder as page, but without buildCurrentQuery, so no
    // grading scope narrows the count.
    public long count(UserModel.Request.Query query) {
        final Specification<User> specification = UserQueryHelper.querySpecification(query);
        return this.userDao.count(specification);
    }

    // Single-model entry point. The model is wrapped in a one-element list and passed to the list
    // overload with orgId 0, so no input org is bound beside the model's own orgs.
    @Transactional(rollbackFor = Exception.class)
    public <S extends UserModel.Request.Save, U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto> UserModel.Request.SaveUserOutput<U, O, R, A> save(S model,
                                   boolean isRoleOverwrite,
                                   boolean isOrgOverwrite,
                                   boolean isTagOverwrite,
                                   boolean isAppOverwrite,
                                   boolean isMergeAccount, boolean isStrict) {

        User entity = new User();
        BeanUtils.copyProperties(model, entity, Stream.of("account").toArray(String[]::new));
        // A missing tenant id becomes 0, and the list overload skips its tenant existence check
        // for any non-positive id.
        long tenantId = model.getTenantId() != null ? model.getTenantId() : 0L;

        return save(tenantId, 0L, Stream.of(model).collect(Collectors.toList()), isRoleOverwrite, isOrgOverwrite, isTagOverwrite, isAppOverwrite, isMergeAccount, isStrict);
    }

    // Saves a user for a pending bind that another flow stored in Redis. The stored value carries
    // a tenant id and a role id, and this method saves with every overwrite, merge and strict flag
    // off. When no value is stored for the openId, null is returned and nothing is written.
    @Transactional(rollbackFor = Exception.class)
    public <S extends UserModel.Request.Save, U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto> UserModel.Request.SaveUserOutput<U, O, R, A> register(S model, String openId) {
        //从redis获取关联租户和角色id，并存信息存入数据库中
        Object bindInfo = redisTemplate.opsForValue().get("BIND_WX_MP_"+openId);
        Long tenantId = 0L;
        if(bindInfo != null) {
            // Example: a stored value 12#5 splits into [12, 5], giving tenant 12 and role set {5}.
            // A value with any other number of parts keeps tenant 0 and the model's own roles. A
            // non-numeric part throws NumberFormatException from parseLong.
            String[] binds = bindInfo.toString().split("#");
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
            return null;
        }


    }

    // findById throws for an unknown id, and it fills account, tenant, roles and tags before the
    // status is set. After saving, the user is sent to pub/sub with its own tenant id. Unlike the
    // tenant-scoped overload further down, no admin check is made before disabling.
    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long userId, int status){
        User existEntity = this.findById(userId);
        existEntity.setStatus(status);
        this.saveAndFlush(existEntity);
        userPubService.sendUserToPubsub(existEntity, existEntity.getTenantId());
    }

    /**
     * 按当前用户的分级管理角色限定查询的组织范围
     * @param query
     * @param authorizedUser
     */
    public void buildCurrentQuery(UserModel.Request.Query query, IAuthorizedUser authorizedUser){
        // Without an authorized user on the thread, the query is left unscoped.
        if(authorizedUser == null) return;
        // 租户开通角色分组 & 全局开通角色分组
        boolean tenantGradingEnabled = tenantPolicyService.tenantGradingManagementEnabled(authorizedUser.getTenantId());
        // When either switch is off, the else branch only excludes independent users and sets no
        // org scope at all.
        if(globalGradingEnabled && tenantGradingEnabled){
            // The triple is read as (is admin, grading role ids, org role ids). The scope built
            // below is the union of the parentIds paths reached through the org-role set and
            // through the grading-role set.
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

            // A non-empty scope limits results to users in orgs under those paths. An empty scope
            // is allowed only for admins, who then see the unscoped result. Anyone else gets
            // InvalidParameterException rather than an empty page.
            if(filterParentIds != null && !filterParentIds.isEmpty()){
                query.setFilterOrgParentIds(filterParentIds);
            } else if(!isAdmin) {
                throw new InvalidParameterException("非管理员身份, 返回空列表");
            }
        } else {
            query.setIncludeIndependents(false);
        }
    }

    // Find-or-create by tenant id and user code, under the @RedisLock aspect. The aspect runs only
    // when the call goes through the Spring proxy, which is why createOneUser calls it on self. A
    // user that already exists is returned as found; none of the model's fields are copied onto
    // it.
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
        // Only a new user gets the default period time, which is the current time.
        if (entity.getUserPeriodTime() == null) {
            entity.setUserPeriodTime(new Date());
        }
        return this.saveAndFlush(entity);
    }

    // Each entry is handled on its own. A failure is logged and recorded on that entry as result
    // false with the exception message, and the loop moves on. An empty or null list returns a
    // FAIL response instead of throwing.
    @Transactional(rollbackFor = Exception.class)
    public ResponseEntity<List<UserModel.Request.BindOrg>> bindUserOrg(List<UserModel.Request.BindOrg> bindOrgs){
        if (CollectionUtils.isEmpty(bindOrgs)){
            return ResponseEntity.fail(ResponseCode.FAIL, "输入数据为空");
        }
        List<UserModel.Request.BindOrg> resultOrgs = new ArrayList<>(bindOrgs.size());
        for(UserModel.Request.BindOrg bindOrd : bindOrgs){
            try {
                this.saveUserOrg(bindOrd);
                // saveUserOrg saves unbuffered, and an unbuffered bindUserOrgs call saves every
                // row already in this thread's buffer together with its own. Clearing the buffer
                // after each entry keeps one entry's leftovers from being saved again with the
                // next.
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
    // Resolves the account from its text by shape: anything with @ is an email, a match of the
    // mobile pattern is a phone, and everything else is a username. Every user of that account (in
    // the given tenant when one is positive) is bound to the first org with the tenant and org
    // code. An account with no users first gets a new user in the org's tenant.
    private void saveUserOrg(UserModel.Request.BindOrg bindOrg){
        String account = bindOrg.getAccount();
        AccountModel.Request.Login query = new AccountModel.Request.Login();
        if (account.contains("@")){
            query.setEmail(account);
        } else if(RegExUtil.checkMobile(account)){
            query.setTelPhone(account);
        } else {
            query.setUsername(account);
        }
        Account accountDto = this.accountService.findOneByQuery(query);
        // A missing account and an account id below 1 both count as not found.
        if (null == accountDto || accountDto.getAccountId() < 1){
            throw new IllegalArgumentException("账号不存在");
        } else {
            UserModel.Request.Query userQuery = new UserModel.Request.Query();
            userQuery.setAccountId(accountDto.getAccountId());
            if (bindOrg.getTenantId() != null && bindOrg.getTenantId() > 0){
                userQuery.setTenantId(bindOrg.getTenantId());
            }
            List<OrgStruct> orgs = orgStructDao.findByTenantIdAndOrgCode(bindOrg.getTenantId(), bindOrg.getOrgCode());
            if (orgs.isEmpty()){
                throw new IllegalArgumentException("组织不存在");
            }
            // When several orgs share the code in the tenant, only the first one returned is used.
            OrgStruct orgStruct = orgs.get(0);
            List<User> users = this.list(userQuery, Sort.unsorted());
            if (CollectionUtils.isEmpty(users)){
                this.createUserAndBindOrg(accountDto, orgStruct);
            } else {
                for(User user : users){
                    // A user in a different tenant than the org aborts the entry. Users bound
                    // earlier in the same loop stay bound unless the transaction rolls back.
                    if(!user.getTenantId().equals(orgStruct.getTenantId())){
                        String message = "用户("+user.getId()+")所在租户("+user.getTenantId()+")和组织("+orgStruct.getOrgId()+")所在租户("+orgStruct.getTenantId()+")不一致";
                        throw new IllegalArgumentException(message);
                    }
                    this.bindUserIdAndOrgId(user, orgStruct.getOrgId());
                }
            }

        }
    }
    // Builds an enabled user (status 1) in the org's tenant. userNumber is taken from the
    // account's phone and userName from its email. The user is saved through saveAndFlush, which
    // also publishes it, and is then bound to the org.
    private void createUserAndBindOrg(Account accountDto, OrgStruct org){
        final User entity = new User();
        entity.setAccountId(accountDto.getAccountId());
        entity.setTenantId(org.getTenantId());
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

    // Binds exactly one org with fullSelectedFlag true and saves it at once (cached false). Unlike
    // bindOrgs, this skips the tree expansion, default org roles and the existing-relation check.
    private void bindUserIdAndOrgId(User user, Long orgId){
        OrgUserRel orgUserRel = new OrgUserRel();
        orgUserRel.setFullSelectedFlag(true);
        orgUserRel.setOrgStructId(orgId);
        orgUserRel.setUserId(user.getId());
        orgUserRel.setTenantId(user.getTenantId());
        this.bindUserOrgs(Stream.of(orgUserRel).collect(Collectors.toList()),false);
    }

    // Works like bindUserOrg: errors are reported on each entry rather than thrown. A null list
    // fails at size() before the loop starts.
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
    // The account text is looked up as an email when it contains @, and as a phone otherwise;
    // usernames are not tried here, unlike saveUserOrg. The role code must match exactly one role
    // in the tenant. Each of the account's users there gets a relation unless an equal one already
    // exists.
    private void bindRoleAndAccount(String account, Long tenantId, String roleCode){
        AccountModel.Request.Login query = new AccountModel.Request.Login();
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
            // Users of the account are matched in the given tenant, where the role is looked up.
            userQuery.setTenantId(tenantId);
            List<User> users = this.list(userQuery, Sort.unsorted());

            List<Role> roles = this.roleDao.findByTenantIdAndRoleCodes(tenantId, Stream.of(roleCode).collect(Collectors.toList()));
            // Zero matches and several matches fail with the same message.
            if (!CollectionUtils.isEmpty(roles) && roles.size() <= 1){
                List<RoleUserRel> roleUserRels = new ArrayList<>(users.size());
                for (User user : users){
                    RoleUserRel roleUserRel = new RoleUserRel();
                    roleUserRel.setTenantId(tenantId);
                    roleUserRel.setRole(roles.get(0));
                    roleUserRel.setUserId(user.getId());
                    roleUserRel.setRoleId(roles.get(0).getId());
                    // Query by Example ignores null properties by default, so only the fields set
                    // above take part in the existence check.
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

    // Publishes user changes: saveAndFlush sends the user with its account and tenant, and the
    // status updates send the user to pub/sub.
    private final UserPubService userPubService;

  // For each entry, reuses or creates an account by phone and then finds or creates the user. Each
  // outcome is recorded with the user id (0 on failure), a success flag, the error message and the
  // entry's userNumber. A failing entry does not stop the loop.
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

  // The account is looked up by phone number only. When none exists, one is created with the given
  // password, phone and email and status 1 through saveOriginPassword. A null result after that
  // aborts this entry.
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
    // Goes through self so the lock aspect runs. A user with the same tenant and code is returned
    // without any update.
    return self.saveWithLock(save);
  }

  // Core save that the other save overloads feed into. For each model it resolves an account and a
  // user, copies the model onto the user and saves it, and then writes the tags. It then gathers
  // org, role and app ids and binds them with the input's flags, committing the buffered relations
  // before the next model. The result maps each saved user id to a context holding the user, the
  // account and the gathered ids.
  @Transactional(rollbackFor = Exception.class)
  public <S extends UserModel.Request.Save, U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto> UserModel.Request.SaveUserOutput<U, O, R, A> save(
      UserModel.Request.SaveUserInput<S, O, U, R, A> saveUserInput) {
    Tenant tenant = null;
    // Tenant id 0 skips loading the tenant. tenant may later be taken from a user found by code or
    // from the saved user.
    if (saveUserInput.getTenantId() > 0L) {
      tenant = tenantDao.findById(saveUserInput.getTenantId())
          .orElseThrow(() -> new IllegalArgumentException("非法的租户id(" + saveUserInput.getTenantId() + ")"));
    }
    UserModel.Request.SaveUserOutput<U, O, R, A> saveUserOutput = new UserModel.Request.SaveUserOutput<>(saveUserInput.getTenantId(), new HashMap<>());
    // A null or empty user list yields an output with no contexts instead of an error.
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
      // Pattern-matching instanceof: a Create carries an account request and an account type, an
      // Update carries an account request and the user id, and any other Save carries neither.
      if (userModel instanceof UserModel.Request.Create userCreate) {
        accountRequest = userCreate.getAccount();
        accountType = userCreate.getType();
      } else if (userModel instanceof UserModel.Request.Update userUpdate) {
        accountRequest = userUpdate.getAccount();
        userId = userModel.getUserId();
      } else {
        accountRequest = null;
      }
      // Without an account request, the account comes from, in order: the model's account id, the
      // account of the user named by an Update's userId, or the account of the user with the
      // model's tenant and code. If none is found, accountService.create supplies one from the
      // model's phone, email and name.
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
          // A positive input tenant must equal the loaded user's tenant, and a user with no tenant
          // fails as well. With input tenant 0, any tenant passes.
          if (saveUserInput.getTenantId() > 0L
              && (user.getTenantId() == null || saveUserInput.getTenantId() != user.getTenantId().longValue())) {
            String message = "用户所在的租户("+ user.getTenantId() + ")和传入参数的租户(" + saveUserInput.getTenantId() + ")不一致";
            logger.warn(message);
            throw new IllegalArgumentException(message);
          }
          accountId = user.getAccountId();
        }
        // Reached only when no user was loaded by id. Finding a user with that code is a duplicate
        // error unless merging is on; with merging, that user and its account are reused.
        if (user == null && userModel.getTenantId() != null && userModel.getTenantId() > 0L
            && StringUtils.isNotBlank(userModel.getUserCode())) {
          checkSaveUserTenantIdEquals(saveUserInput.getTenantId(), userModel.getTenantId());
          Optional<User> userOptional = userDao.findByTenantIdAndUserCode(userModel.getTenantId(), userModel.getUserCode());
          if (userOptional.isPresent()) {
            if (!saveUserInput.isMergeAccount()) {
              throw new IllegalArgumentException("重复的用户code("  + userModel.getUserCode() + ")");
            }
            user = userOptional.get();
            accountId = user.getAccountId();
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
          // Passes the tenant (possibly null), the model's phone, email, name and status, the
          // Create's account type (null for other models) and the input's merge flag.
          account = accountService.create(
              tenant, userModel.getUserPhone(), userModel.getUserEmailAddr(), userModel.getUserName()
              , null, userModel.getStatus()
              , accountType, true, false
              , saveUserInput.isMergeAccount(), false, null);
        }
        // A null account aborts the whole save, and the message carries the phone, email and name
        // used.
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
        // An account Update contributes only its id; nothing on the account itself is changed
        // here.
        if (accountRequest instanceof AccountModel.Request.Update accountUpdate) {
          if (accountUpdate.getAccountId() != null
              && accountUpdate.getAccountId() != 0L) {
            accountId = accountUpdate.getAccountId();
          }
        } else if (accountRequest instanceof AccountModel.Request.Create accountCreate && accountId == 0L){
          if (accountType == null) {
            accountType = accountCreate.getType();
          }
          // The account Create supplies its own phone, email, username, password and flags. The
          // user-level Create's type takes precedence over the account Create's type when it is
          // set.
          account = accountService.create(tenant
              , accountCreate.getTelPhone()
              , accountCreate.getEmail()
              , accountCreate.getUsername()
              , accountCreate.getPassword()
              , userModel.getStatus()
              , accountType
              , accountCreate.isEnableSendMsg()
              , accountCreate.isRandomPassword()
              , saveUserInput.isMergeAccount()
              , accountCreate.isChangePasswordFlag()
              , accountCreate.getUpdateIgnoreProperties()
          );
          if (account == null) {
            String message =
                "user: " + accountCreate.toString() + "无法关联帐号";
            logger.warn(message);
            throw new IllegalArgumentException(message);
          }
          accountId = account.getAccountId();
        }
      }

      // Collects what this model resolved: the account, the org, role and app ids, and finally the
      // user. It is stored in the output under the saved user's id.
      UserModel.Request.SaveUserContext<U, O, R, A> saveUserContext = new UserModel.Request.SaveUserContext<>();

      if (account != null) {
        saveUserContext.setAccount(account);
      }

      if (accountId > 0L) {
        userModel.setAccountId(accountId);
      }

      // An explicit userId that no longer exists is cleared, so the model is saved as a new user
      // instead of failing. A userId that exists must belong to the input tenant.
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
      // Fallback lookups when no user has been found yet: first the first user with this account
      // in the input tenant, then the user with the tenant and code.
      if (user == null && accountId > 0L) {
        List<User> users = userDao.findByTenantIdAndAccountId(saveUserInput.getTenantId(), accountId);
        user = users.stream().findFirst().orElse(null);
      }
      if (user == null && StringUtils.isNotBlank(userModel.getUserCode())) {
        Optional<User> userOptional = userDao.findByTenantIdAndUserCode(saveUserInput.getTenantId(), userModel.getUserCode());
        if (userOptional.isPresent()) {
          user = userOptional.get();
        }
      }
      // For an existing user, a blank code is set to null. A non-blank code must not belong to a
      // different user in the input tenant.
      if (user != null) {
        // not override userCode
        if (StringUtils.isBlank(userModel.getUserCode())) {
          userModel.setUserCode(null);
        } else {
          validExistsByTenantIdAndUserCode(saveUserInput.getTenantId(), user.getId(), userModel.getUserCode());
        }
        // account is excluded so the request's nested account object is not copied over the
        // entity's account association.
        BeanUtils.copyProperties(userModel, user, Stream.of("account").toArray(String[]::new));
      } else {
        user = new User();
        isNew = true;
        BeanUtils.copyProperties(userModel, user, Stream.of("account").toArray(String[]::new));

        // A new user takes the input tenant, replacing any tenant id copied from the model.
        user.setTenantId(saveUserInput.getTenantId());
      }

      if (accountId > 0L) {
        user.setAccountId(accountId);
      }
      // A given status sets both status and activeStatus. A null status leaves whatever the copy
      // produced.
      if(userModel.getStatus() != null) {
        user.setStatus(userModel.getStatus());
        user.setActiveStatus(userModel.getStatus());
      }

      // A blank email or phone on the user is filled from the account, and values already present
      // are kept.
      if (StringUtils.isBlank(user.getUserEmailAddr()) && account != null && StringUtils.isNotBlank(account.getEmail())) {
        user.setUserEmailAddr(account.getEmail());
      }
      if (StringUtils.isBlank(user.getUserPhone()) && account != null && StringUtils.isNotBlank(account.getTelPhone())) {
        user.setUserPhone(account.getTelPhone());
      }

      if (tenant == null) {
        tenant = user.getTenant();
      }

      // saveAndFlush reloads the account and tenant, publishes the user and returns the managed
      // entity. The tenant and account loaded here are put back on that returned entity below.
      user = saveAndFlush(user);

      if (tenant != null) {
        user.setTenant(tenant);
      }

      if (account != null) {
        // 关联user和account
        user.setAccount(account);
        saveUserContext.setAccount(account);
      }

      // Tags follow the input's tag-overwrite flag; saveUserTags decides what counts as an empty
      // value.
      saveUserTags(user.getId(), userModel, saveUserInput.isTagOverwrite());

      // The org step runs when the input has a positive org or the model has an org id or org code
      // list, even an empty one. Ids are kept only when they exist in the input tenant. Codes are
      // resolved within the tenant, and codes that do not exist fail only in strict mode.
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
            // Example: codes {A, B, C} where only A and B exist in the tenant give diff {C}. That
            // is logged, and thrown in strict mode; otherwise only the ids of A and B are bound.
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

      // The role step runs when the model has a role id or role code list, even an empty one. Role
      // codes resolve only in the input tenant, and a count mismatch fails only in strict mode.
      if (
          userModel.getRoleIds() != null
              || userModel.getRoleCodes() != null
      ) {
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

          // Example: ids {5, 7, 9} where 5 is in this tenant, 7 has tenant 0 and 9 is in another
          // tenant. The result is {5} plus the id of 7's copy in this tenant; 9 is dropped without
          // an error even in strict mode.
          List<Role> roles = roleDao.findAllById(roleIdSet);

          // 保留本租户角色和租户id为-1的角色
          roleIdSet = roles.stream().filter(role -> role.getTenantId().equals(saveUserInput.getTenantId()) || PreRoleService.PER_TENANT_ID.equals(role.getTenantId()))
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

      // A userType of 0 also adds role id 1, the same role id that changeTenantManager moves
      // between users.
      if(null != userModel.getUserType() && userModel.getUserType() == 0){
        saveUserContext.addRoleId(1L);
      }

      // An app id list, even an empty one, triggers the app step. Ids must be positive and present
      // in the app table; the others are dropped before binding.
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
      // user before the next one is processed. The thread's buffer is cleared afterwards, also on
      // failure, so no later call on this thread saves these rows again.
      try {
        // bindOrgs buffers the new org relations together with the default role of each newly
        // bound org. The role commit below saves those default roles along with the explicit ones.
        bindOrgs(user, saveUserContext.getOrgIds(), saveUserInput.getModules(), saveUserInput.isOrgOverwrite(), saveUserInput.isStrict(), true);
        // All roles go through the untyped slot, so no role-type filter applies and orgId is null
        // for every relation. With role overwrite, any held role not in this set (except role ids
        // of 1 and below) is removed.
        bindRoles(user, null, saveUserContext.getRoleIds(), null, null, null, saveUserInput.isRoleOverwrite(), saveUserInput.isStrict(), true);
        bindApps(user, saveUserContext.getAppIds(), saveUserInput.isAppOverwrite(), saveUserInput.isStrict());

        // 提交关联组织机构
        commitBindUserOrgs();
        // 提交关联角色
        commitBindUserRoles();
      } finally {
        removeCachedRoleOrgUserRelsThreadLocal();
      }

      if(tenant!=null){
        user.setTenant(tenant);
      }
      // Unchecked cast: the User entity is stored under the caller's U type.
      saveUserContext.setUser((U) user);

      saveUserOutput.putSaveUserContext(user.getId(), saveUserContext);
    }

    return saveUserOutput;
  }

  // Only a positive source tenant is checked: source 0 lets any target pass, while a null target
  // fails. Long.equals compares values, so large ids compare correctly, unlike a == on boxed
  // Longs.
  private void checkSaveUserTenantIdEquals(Long sourceTenantId, Long targetTenantId) {
    if (sourceTenantId > 0L
        && (targetTenantId == null || !sourceTenantId.equals(targetTenantId))) {
      String message = "用户所在的租户(" + targetTenantId + ")和传入参数的租户(" + sourceTenantId + ")不一致";
      logger.warn(message);
      throw new IllegalArgumentException(message);
    }
  }

    /**
     * 查询用户(如果marge=true则，如果用户存在两份记录以上，报错)
     */
    public Optional<User> findUserByTenantIdAndUserCode(Long tenantId, String userCode,Boolean marge, EntityGraph entityGraph) {
        // Built without buildCurrentQuery, so the caller's grading scope does not narrow this
        // lookup.
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setTenantId(tenantId);
        query.setUserCode(userCode);
        List<User> users = null;
        if(entityGraph == null){
            users = userDao.findAll(UserQueryHelper.querySpecification(query));
        }else{
            users = userDao.findAll(UserQueryHelper.querySpecification(query),entityGraph);
        }
        if(CollectionUtils.isEmpty(users)){
            return Optional.empty();
        }
        // With marge set, more than one match is an IllegalStateException rather than a choice
        // between users.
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
        // Only enabled users (status 1) match. When several match, the first row returned wins,
        // and null means none.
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

        // Same lookup without the status filter: the first row of any status, or null.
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
        // The tenant must exist; tenant 0 gets no exemption here as it does in the list overload.
        if (!tenantDao.existsById(tenantId)) {
            throw new IllegalArgumentException("不合法的租户id(" + tenantId + ")");
        }
        List<S> models = Stream.of(userSaveModel).collect(Collectors.toList());
        List<OrgUserRel> orgUserRels = new ArrayList<>();
        List<RoleUserRel> roleUserRels = new ArrayList<>();
        // Raw constructor call. The model's own modules become the input's modules, which bindOrgs
        // uses to limit the org scope of an overwrite.
        UserModel.Request.SaveUserInput<S, O, U, R, A> saveUserInput = new UserModel.Request.SaveUserInput(tenantId, orgStruct, models, orgUserRels, roleUserRels, userSaveModel.getModules(),isRoleOverwrite, isOrgOverwrite, isTagOverwrite, isAppOverwrite, isMergeAccount, isStrict);

        return save(saveUserInput);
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
        // An empty or null list is rejected here, whereas the SaveUserInput overload returns an
        // empty output for it.
        if (CollectionUtils.isEmpty(models)) {
            throw new IllegalArgumentException("没有有效报文");
        }

        if (tenantId > 0 && !tenantDao.existsById(tenantId)) {
            throw new IllegalArgumentException("不合法的租户id(" + tenantId + ")");
        }
        OrgStruct orgStruct = null;
        // A positive orgId must exist, and within the tenant when a tenant is given. It then
        // becomes the input org, bound to every model in addition to the model's own orgs.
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

        return save(saveUserInput);
    }

    /**
     * 修改用户(租户详情中的员工管理)
     *
     * @return User
     */
    @Transactional(rollbackFor = Exception.class)
    public User update(long userId, UserModel.Request.Save model) {
        User existEntity = findById(userId);
        if (StringUtils.isBlank(model.getUserCode())) {
            model.setUserCode(null);
        }
        BeanUtils.copyProperties(model, existEntity, Stream.of("account").toArray(String[]::new));
        User user = saveAndFlush(existEntity);
        saveUserTags(user.getId(), model, true);
        bindApps(user, model.getAppIds(), true, false);
        // needCache false: new org relations and their default org roles are saved immediately,
        // and any rows already buffered on this thread are saved with them.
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
        // Example: a terminal value [] with overwrite false leaves the stored terminal tag
        // untouched. With overwrite true, the tag is saved with an empty string.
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
        // Only tags put in saveTags are written, each saved and flushed on its own.
        saveTags.forEach(userTag -> userTagDao.saveAndFlush(userTag));
    }

    /**
     * 查询用户(无缓存)
     *
     * @return User
     */
    public User findById(Long userId) {
        // Dimension 0 fills the account, tenant and roles but none of the bit-selected extras.
        return findById(userId, 0);
    }

    /**
     * 查询用户
     */
    public User findById(Long userId, int extraInfoDimension) {
        String message = "未找到用户实体(" + userId + ")";
        // A missing id throws IllegalArgumentException. The user is then filled for the requested
        // dimension and given its tag values.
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
        // No tenant restriction: null is passed as the tenant, so a user from the cache or the
        // database is accepted from any tenant.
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
        // The cache is tried first. A cached user from another tenant is rejected. A cached user
        // whose stored dimension lacks a requested bit is refilled with the union of both masks
        // and cached again. On a miss, the user is loaded (within the tenant when a positive one
        // is given), filled and cached.
        Optional<User> optionalUser = userRedisCacheService.getUserByUserIdAndLoginId(userId, loginId);
        User user = null;
        boolean caching = false;
        if (optionalUser.isPresent()) {
            user = optionalUser.get();
            if (tenantId != null && tenantId > 0 && !tenantId.equals(user.getTenantId())) {
                throw new IllegalArgumentException("未找到用户实体(tenantId:" + tenantId + ", userId:" + userId + ")");
            }
            // Example: cached mask 0011 and requested 0101 give 0011 & 0101 = 0001, which is not
            // 0101. The request becomes 0111, and the user is refilled and cached with that mask.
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
        if (caching) {
            // modules must be set before fulfill, because fulfill's current-org lookup passes
            // user.getModules() to the org service.
            user.setModules(modules);
            user.setCachedExtraInfoDimension(extraInfoDimension);
            fulfill(user, extraInfoDimension);
            userRedisCacheService.pubUserByUserIdAndLoginId(user, userId, loginId);
        }
        // Tags are read from the database on every call, whether or not the user came from the
        // cache.
        setUserTags(user);
        return user;
    }

    /**
     * 用户登录
     */
    public User login(AccountModel.Request.Login login, int extraInfoDimension) {
        // The password is checked by validPassword before any user is read.
        Account account = accountService.findOneByLogin(login);

        accountService.validPassword(login, account);

        List<User> users = userDao.findByAccountId(account.getAccountId());
        if (users.isEmpty()) {
            String message = "未找到用户实体(accountId:" + account.getAccountId() + ")";
            throw new IllegalArgumentException(message);
        }
        // Users with status 0, or with an expiry date that DateUtils.afterNow rejects, are
        // dropped. The first remaining user is returned, carrying the tenant ids of all remaining
        // users.
        users = users.stream().filter(e -> e.getStatus() != 0 && (e.getExpiredDate() == null || DateUtils.afterNow(e.getExpiredDate(), true))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(users)) {
            String message = "未找到有效状态的用户实体(accountId:" + account.getAccountId() + ")";
            throw new IllegalArgumentException(message);
        }
        Set<Long> tenantIds = users.stream().map(User::getTenantId).collect(Collectors.toSet());
        // Example: a password last changed on day D needs changing from day D + 90 on, because
        // plusDays(90) <= today then holds. The account's own flag stays set if it was already
        // set.
        Boolean changePwd = needModifyPassword(account.getPwdLastUpdateTime());
        account.setChangePasswordFlag(changePwd ||  account.getChangePasswordFlag());
        User user = users.get(0);
        user.setTenantIds(tenantIds);
        user.setAccount(account);
        fulfill(user, extraInfoDimension);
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

    // The tenant code must resolve to an id. The accounts matching the username for that code give
    // the account ids, and users of those accounts in the tenant are then listed under the
    // caller's grading scope. The chosen user gets its account from that loaded list before the
    // usual fill and tags.
    public User findByTenantCodeAndUsername(String tenantCode, String username, int extraInfoDimension) {
        Long tenantId = tenantDao.findTenantIdByTenantCode(tenantCode);
        if (tenantId == null) {
            final String message = "未找到租户实体(" + tenantCode + ")";
            throw new IllegalArgumentException(message);
        }
        List<Account> accounts = accountService.findByTenantCodeAndUsername(tenantCode, username);
        Set<Long> accountIds = accounts.stream().map(Account::getAccountId).collect(Collectors.toSet());
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setAccountIds(accountIds);
        query.setTenantId(tenantId);

        List<User> users = list(query, Sort.unsorted());
        if (users.isEmpty()) {
            final String message = "未找到用户实体(tenantCode: " + tenantCode + ", username:" + username + ")";
            throw new IllegalArgumentException(message);
        }
        User user = findOneValidUser(users);
        fillAccount(user, accounts);
        fulfill(user, extraInfoDimension);
        setUserTags(user);
        return user;
    }

    // Leaves users with no account id, an empty account list, or an account that already has a
    // create time unchanged. Otherwise it attaches the account with the same id from the
    // collection and copies its username, email and phone.
    private void fillAccount(User user, Collection<Account> accounts) {
        if (user == null
                || user.getAccountId() == null
                || accounts == null || accounts.isEmpty()) {
            return;
        }
        if (user.getAccount() != null && user.getAccount().getCreateTime() != null) {
            return;
        }
        Account account = accounts.stream().filter(Objects::nonNull)
                .filter(a -> user.getAccountId().equals(a.getAccountId()))
                .findFirst().orElse(null);
        user.setAccount(account);
        // 同步属性
        user.setUsername(account.getUsername());
        user.setEmail(account.getEmail());
        user.setMobile(account.getTelPhone());
    }

    private User fulfill(User user, Integer extraInfoDimension) {
        // A non-null createTime is taken as the sign that the account entity is already loaded.
        // Without it, the account is reloaded by id, and a missing account throws, since email and
        // phone below are read from it.
        if ((user.getAccount() == null || user.getAccount().getCreateTime() == null) && user.getAccountId() != null) {
            Optional<Account> accountOptional = accountDao.findById(user.getAccountId());
            if (accountOptional.isPresent()) {
                user.setAccount(accountOptional.get());
            } else {
                throw new IllegalArgumentException("不存在id(" + user.getAccountId() + ")的Account");
            }
        }
        user.setEmail(user.getAccount().getEmail());
        user.setMobile(user.getAccount().getTelPhone());

        // The tenant is loaded only for a positive tenant id and only when it is not already
        // loaded. The tenant's name and code are copied onto the user only when one of them is
        // blank.
        if (user.getTenantId() != null && user.getTenantId() > 0 && (user.getTenant() == null || user.getTenant().getCreateTime() == null)) {
            Optional<Tenant> tenantOptional = tenantDao.findById(user.getTenantId());
            if (tenantOptional.isPresent()) {
                Tenant tenant = tenantOptional.get();
                user.setTenant(tenant);
                if(StringUtils.isBlank(user.getTenantName()) || StringUtils.isBlank(user.getTenantCode())) {
                    user.setTenantName(tenant.getTenantName());
                    user.setTenantCode(tenant.getTenantCode());
                }
            }
        }
        // null stops before roles. 0 loads the roles and stops. Any positive mask continues to the
        // bit checks below.
        if (extraInfoDimension == null) {
            return user;
        }
        if (user.getRoles() == null) {
            Set<Role> roles = new HashSet<>(roleService.listByUserId(user.getId()));
            user.setRoles(roles);
        } else {
            user.getRoles();
        }
        if (extraInfoDimension <= 0) {
            return user;
        }

        // Each ExtraInfo flag is a bit in the mask. Related companies are read only when their bit
        // is set.
        if (is(ExtraInfo.relatedCompanies, extraInfoDimension)) {
            // 设置拥有的企业
            List<OrgStruct> relatedCompanyOrgs = orgStructDao.findRelatedCompaniesByUserId(user.getId());
            user.setRelatedCompanies(relatedCompanyOrgs.stream().collect(Collectors.toSet()));
        }
        // One current-org query serves every flag in this list. Only the listed attributes are
        // fetched, within the user's modules.
        if (hasAny(Stream.of(ExtraInfo.currentOrgs, ExtraInfo.orgs, ExtraInfo.companies,
                ExtraInfo.resources, ExtraInfo.packages, ExtraInfo.parentOrgs, ExtraInfo.parentCompanies,
                ExtraInfo.resourceDetail).collect(Collectors.toList()), extraInfoDimension)) {
            // 设置所在机构信息
            List<OrgStruct> currentOrgs = orgService.listByTenantIdAndUserId(
                    user.getTenantId(), user.getId(), user.getModules(),
                    Stream.of("orgId", "companyId",
                            "gradingRoleId", "defaultOrgRoleId", "orgCode",
                            "orgName", "parentId", "parentIds", "orgType",
                            "orgBizType", "status", "company")
                            .collect(Collectors.toSet()));
            if (hasAny(Stream.of(ExtraInfo.currentOrgs, ExtraInfo.orgs).collect(Collectors.toList()), extraInfoDimension)) {
                user.setCurrentOrgs(new HashSet<>(currentOrgs));
            }

            // parentOrgs starts with the current orgs themselves and then adds their ancestors, so
            // it covers both.
            Set<OrgStruct> parentOrgs = new HashSet<>();
            if (hasAny(Stream.of(ExtraInfo.resources, ExtraInfo.packages, ExtraInfo.parentOrgs,
                    ExtraInfo.parentCompanies, ExtraInfo.companies, ExtraInfo.resourceDetail).collect(Collectors.toList()), extraInfoDimension)) {
                // 获取上级机构ids
                Set<Long> parentOrgIds = new HashSet<>();
                for (OrgStruct currentOrg : currentOrgs) {
                    parentOrgs.add(currentOrg);
                    // OrgUtils.findOrgIdInParentIds reads the org ids out of a parentIds path. Ids
                    // of the current orgs are removed afterwards, so only true ancestors are
                    // fetched.
                    Set<Long> currentParentOrgIds = OrgUtils.findOrgIdInParentIds(currentOrg.getParentIds());
                    parentOrgIds.addAll(currentParentOrgIds);
                }

                parentOrgIds = parentOrgIds.stream().filter(Objects::nonNull)
                        .filter(orgId -> currentOrgs.stream().map(OrgStruct::getOrgId).noneMatch(orgId::equals))
                        .collect(Collectors.toSet());
                if (!parentOrgIds.isEmpty()) {
                    Set<Long> orgIds = new HashSet<>();
                    // Ancestors already present in parentOrgs are skipped. The others are loaded
                    // with Org.graph and also collected for an attribute query that adds them
                    // again as light objects.
                    for (Long parentOrgId : parentOrgIds) {
                        OrgStruct parentOrg = parentOrgs.stream()
                                .filter(existingOrg -> existingOrg.getOrgId().equals(parentOrgId))
                                .findAny()
                                .orElse(null);
                        if (parentOrg != null) {
                            logger.debug("this org exist in parentOrgs");
                            continue;
                        }
                        orgIds.add(parentOrgId);
                        Optional<OrgStruct> parentOrgOptional = orgStructDao.findById(parentOrgId, EntityGraphs.named("Org.graph"));
                        if (parentOrgOptional.isPresent()) {
                            parentOrgs.add(parentOrgOptional.get());
                        }
                    }
                    if (!orgIds.isEmpty()) {
                        OrgModel.Request.Query query = new OrgModel.Request.Query();
                        query.setIds(orgIds);
                        query.setAttributes(Stream.of("orgId", "companyId", "gradingRoleId",
                                "defaultOrgRoleId", "orgCode", "orgName", "orgType", "company").collect(Collectors.toSet()));
                        List<OrgStruct> orgs = orgStructDao.findAttributes(query, Sort.unsorted());
                        if (!orgs.isEmpty()) {
                            parentOrgs.addAll(orgs);
                        }
                    }
                }
                if(hasAny(Stream.of(ExtraInfo.parentOrgs, ExtraInfo.parentCompanies).collect(Collectors.toList()), extraInfoDimension)) {
                    user.setParentOrgs(parentOrgs);
                }
                // The companies flag yields the current orgs of type COMPANY only. The package
                // step below uses every COMPANY in parentOrgs, which also includes ancestors.
                if (!CollectionUtils.isEmpty(currentOrgs) && is(ExtraInfo.companies, extraInfoDimension)) {
                    Set<OrgStruct> companies = currentOrgs.stream().filter(org -> OrgType.COMPANY.equals(org.getOrgType()))
                            .collect(Collectors.toSet());
                    user.setCompanies(companies);
                }
            }
            // Resource codes are built from the roles loaded above. Package resources then limit
            // which service-package resources count.
            if (hasAny(Stream.of(ExtraInfo.resources, ExtraInfo.packages, ExtraInfo.resourceDetail).collect(Collectors.toList()), extraInfoDimension)) {
                Set<Resource> roleResources = new HashSet<>();
                if (!CollectionUtils.isEmpty(user.getRoles())) {
                    Set<Long> roleIds = user.getRoles().stream().map(Role::getId)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toSet());
                    List<Resource> resources = resourceService.listByRoleIds(roleIds,
                            Stream.of("resourceId", "appId", "resourceCode","isServicePackage")
                            .collect(Collectors.toSet()));
                    roleResources.addAll(resources);
                }
                roleResources = roleResources.stream().collect(Collectors.toSet());
                if (is(ExtraInfo.resourceDetail, extraInfoDimension)) {
                    user.setRoleResources(roleResources);
                }

                Set<ServicePackage> packages = new HashSet<>();
                Set<Resource> packageResources = new HashSet<>();
                // Packages come from each COMPANY in parentOrgs and are read from one tenant-wide
                // map keyed by company id. A company with a missing or non-positive companyId
                // contributes nothing.
                Set<OrgStruct> parentCompanies = parentOrgs.stream().filter(org -> OrgType.COMPANY.equals(org.getOrgType())).collect(Collectors.toSet());
                if (!parentCompanies.isEmpty()) {
                    // 从上级机构ids中获取对应的Resources
                    Map<Long, List<ServicePackage>> companyPackagesMap = packageService.listByTenantId(user.getTenantId());
                    Set<Long> packageIds = new HashSet<>();
                    for (OrgStruct company : parentCompanies) {
                        company.setTenantId(user.getTenantId());
                        if (company.getCompanyId() != null && company.getCompanyId() > 0L) {
                            List<ServicePackage> companyPackages = companyPackagesMap.get(company.getCompanyId());
                            if (companyPackages != null && !companyPackages.isEmpty()) {
                                if (is(ExtraInfo.packages, extraInfoDimension)) {
                                    packages.addAll(companyPackages);
                                }
                                packageIds.addAll(companyPackages.stream().filter(Objects::nonNull)
                                        .map(ServicePackage::getServicePackageId)
                                        .collect(Collectors.toSet()));
                            }
                        }
                    }

                    if (!packageIds.isEmpty()) {
                        List<Resource> resources = resourceService.listByPackageIds(packageIds,
                                Stream.of("resourceId", "appId", "resourceCode","isServicePackage")
                                  .collect(Collectors.toSet()));
                        packageResources.addAll(resources);
                    }
                }
                if (is(ExtraInfo.packages, extraInfoDimension)) {
                    user.setPackages(packages);
                }
                if (is(ExtraInfo.resourceDetail, extraInfoDimension)) {
                    user.setPackageResources(packageResources);
                }
                if (hasAny(Stream.of(ExtraInfo.resources, ExtraInfo.resourceDetail).collect(Collectors.toList()), extraInfoDimension)) {
                    Map<Long, Set<String>> totalAppResourceCodes = new HashMap<>();
                    // 执行最终关联
                    Set<String> resourceCodes = new HashSet<>();
                    // A role resource counts when it has a code and an app id and, if it is a
                    // service-package resource, only when the user's package resources also
                    // contain it. Example: R1 (a package resource not in the packages) is skipped;
                    // R2 (plain, code X, app 3) adds X and, with resourceDetail, the app map {3:
                    // [X]}.
                    for (Resource roleResource : roleResources) {
                        if ((roleResource.getIsServicePackage() && !CollectionUtils.contains(packageResources.iterator(), roleResource))
                          || !StringUtils.isNotBlank(roleResource.getResourceCode())
                          || roleResource.getAppId() == null) {
                            continue;
                        }
                        resourceCodes.add(roleResource.getResourceCode());
                        if (is(ExtraInfo.resourceDetail, extraInfoDimension)) {
                            Set<String> appResourceCodes = totalAppResourceCodes.getOrDefault(roleResource.getAppId(), new HashSet<>());
                            appResourceCodes.add(roleResource.getResourceCode());
                            totalAppResourceCodes.put(roleResource.getAppId(), appResourceCodes);
                        }
                    }
                    if (is(ExtraInfo.resourceDetail, extraInfoDimension)) {
                        user.setAppResources(totalAppResourceCodes);
                    }
                    user.setResourceCodes(resourceCodes);
                }
            }
        }
        return user;
    }

    // Copies the four known tag values onto the user's fields. Rows with any other name or a null
    // name are skipped, and a later row with the same name overwrites an earlier one.
    private void setUserTags(User user) {
        List<UserTag> userTags = userTagDao.findByUserId(user.getId());
        for (UserTag userTag : userTags) {
            userTag.setUser(null);
            if (userTag.getTagName() == null) {
                continue;
            }
            switch (userTag.getTagName()) {
                case "invoiceType":
                    user.setInvoiceType(userTag.getTagValue());
                    break;
                case "printingEquipment":
                    user.setPrintingEquipment(userTag.getTagValue());
                    break;
                case "ticketOpeningTerminal":
                    user.setTicketOpeningTerminal(userTag.getTagValue());
                    break;
                case "businessExtensionAttribute":
                    user.setBusinessExtensionAttribute(userTag.getTagValue());
                    break;
                default:
                    continue;
            }
        }
    }

    // Sets orgRoles to the user's ORG-type roles (positive tenant and id) that roleService.list
    // finds enabled for the given org. With no orgId or no roles, orgRoles is left as it was.
    private void fillOrgRoles(User user, Long orgId) {
        if (orgId == null || orgId == 0L) {
            return;
        }
        if (user.getRoles() == null || user.getRoles().isEmpty()) {
            return;
        }
        Set<Long> filterOrgIds = Stream.of(orgId).collect(Collectors.toSet());
        if (filterOrgIds == null || filterOrgIds.isEmpty()) {
            return;
        }
        Set<Role> allRoles = user.getRoles();
        Set<Long> roleIds = allRoles.stream().filter(role -> role.getTenantId() != null
                && role.getTenantId() > 0L
                && role.getType() != null
                && RoleTypeEnum.ORG.getType().equals(role.getType()))
                .map(Role::getId)
                .filter(id -> id != null && id > 0L)
                .collect(Collectors.toSet());
        RoleModel.Request.Query query = new RoleModel.Request.Query();
        query.setOrgIds(filterOrgIds);
        query.setIds(roleIds);
        query.setUserId(user.getId());
        query.setType(RoleTypeEnum.ORG.getType());
        query.setTenantId(user.getTenantId());
        if (query.getStatus() == null) {
            query.setStatus(1);
        }

        List<Role> filteredRoles = roleService.list(query, Sort.unsorted());
        Set<Role> orgRoles = filteredRoles.stream().collect(Collectors.toSet());
        user.setOrgRoles(orgRoles);
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteById(long userId) {
        // findById throws for an unknown id before anything is deleted. The user row, org
        // relations, tags and role relations then go in one transaction.
        User existUser = findById(userId);

        userDao.deleteById(existUser.getId());
        orgUserRelDao.deleteByUserId(userId);
        userTagDao.deleteByUserId(userId);

        roleUserRelDao.deleteByUserId(userId);
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteByTenantIdAndUserId(long tenantId, long userId) {
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setTenantId(tenantId);
        query.setUserId(userId);
        // Looking the user up by tenant first means only a user of that tenant can be deleted
        // here; an unknown pair throws before any delete.
        User user = findOne(query).orElseThrow(() -> new IllegalArgumentException("未找到用户实体"));

        userDao.deleteById(userId);
        orgUserRelDao.deleteByUserId(userId);
        userTagDao.deleteByUserId(userId);
        roleUserRelDao.deleteByUserId(userId);
    }

    // Adds the rows to this thread's buffer, creating the buffer when none exists. With cached
    // true, the buffer is stored on the thread for a later commit. With cached false, the whole
    // buffered role set, including rows buffered earlier, is saved now, and the buffer itself is
    // neither stored nor cleared.
    private void bindUserRoles(final Collection<RoleUserRel> userRels, final boolean cached) {
        if ((userRels == null) || userRels.isEmpty()) {
            return;
        }
        Set<RoleUserRel> rels;
        // A Set argument is used as the buffer itself, so later additions to the buffer also
        // change the caller's set.
        if (userRels instanceof Set) {
            rels = (Set<RoleUserRel>) userRels;
        } else {
            rels = new HashSet<>(userRels);
        }

        CachedRoleOrgUserRels cachedAllRels = cachedRoleOrgUserRelsThreadLocal.get();
        if (cachedAllRels == null) {
            cachedAllRels = CachedRoleOrgUserRels.builder().insertingRoleUserRels(rels).build();
        } else {
            if (cachedAllRels.insertingRoleUserRels == null) {
                cachedAllRels.insertingRoleUserRels = rels;
            } else {
                cachedAllRels.insertingRoleUserRels.addAll(rels);
            }
        }
        if (cached) {
            cachedRoleOrgUserRelsThreadLocal.set(cachedAllRels);
        } else {
            roleUserRelDao.saveAllAndFlush(cachedAllRels.insertingRoleUserRels);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void commitBindUserRoles() {
        // Saves the buffered role rows but leaves the buffer on the thread. The caller must clear
        // it afterwards, or a later commit or unbuffered bind on the same thread saves the same
        // rows again.
        CachedRoleOrgUserRels cachedAllRels = cachedRoleOrgUserRelsThreadLocal.get();

        if ((cachedAllRels != null) && (cachedAllRels.insertingRoleUserRels != null) && !cachedAllRels.insertingRoleUserRels.isEmpty()) {
            roleUserRelDao.saveAllAndFlush(cachedAllRels.insertingRoleUserRels);
        }
    }

    // Org counterpart of bindUserRoles, with the same buffering rules, the same in-place use of a
    // Set argument, and the same save of all buffered rows when cached is false.
    private void bindUserOrgs(final Collection<OrgUserRel> userRels, final boolean cached) {
        if ((userRels == null) || userRels.isEmpty()) {
            return;
        }
        Set<OrgUserRel> rels;
        if (userRels instanceof Set) {
            rels = (Set<OrgUserRel>) userRels;
        } else {
            rels = new HashSet<>(userRels);
        }

        CachedRoleOrgUserRels cachedAllRels = cachedRoleOrgUserRelsThreadLocal.get();
        if (cachedAllRels == null) {
            cachedAllRels = CachedRoleOrgUserRels.builder().insertingOrgUserRels(rels).build();
        } else {
            if (cachedAllRels.insertingOrgUserRels == null) {
                cachedAllRels.insertingOrgUserRels = rels;
            } else {
                cachedAllRels.insertingOrgUserRels.addAll(rels);
            }
        }
        if (cached) {
            cachedRoleOrgUserRelsThreadLocal.set(cachedAllRels);
        } else {
            orgUserRelDao.saveAllAndFlush(cachedAllRels.insertingOrgUserRels);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void commitBindUserOrgs() {
        // Saves the buffered org rows and, like the role commit, leaves the buffer in place for
        // removeCachedRoleOrgUserRelsThreadLocal to clear.
        CachedRoleOrgUserRels cachedAllRels = cachedRoleOrgUserRelsThreadLocal.get();

        if ((cachedAllRels != null) && (cachedAllRels.insertingOrgUserRels != null) && !cachedAllRels.insertingOrgUserRels.isEmpty()) {
            orgUserRelDao.saveAllAndFlush(cachedAllRels.insertingOrgUserRels);
        }
    }

    // Static, so code outside this bean can clear the buffer. It belongs after the commits, in a
    // finally block as save uses, so that a pooled thread does not keep the rows.
    public static void removeCachedRoleOrgUserRelsThreadLocal() {
        if (cachedRoleOrgUserRelsThreadLocal != null) {
            cachedRoleOrgUserRelsThreadLocal.remove();
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindRoles(final Long tenantId,
                          final Long orgId,
                          final long userId,
                          final Collection<Long> allRoleIds,
                          final Collection<Long> globalRoleIds,
                          final Collection<Long> gradingRoleIds,
                          final Collection<Long> orgRoleIds,
                          final boolean isOverwrite,
                          final boolean isStrict,
                          final boolean needCache) {
        User existEntity;

        // A positive tenant confines the lookup to that tenant; otherwise the user is loaded by id
        // alone. A missing user throws before any binding.
        if ((tenantId != null) && (tenantId > 0)) {
            UserModel.Request.Query query = new UserModel.Request.Query();
            query.setUserId(userId);
            query.setTenantId(tenantId);
            existEntity = findOne(query).orElseThrow(() -> new IllegalArgumentException("未找到用户实体(tenantId:" + tenantId + ", userId:" + userId + ")"));
        } else {
            existEntity = findUserById(userId).orElseThrow(() -> new IllegalArgumentException("未找到用户实体(userId:" + userId + ")"));
        }
        bindRoles(existEntity, orgId, allRoleIds, globalRoleIds, gradingRoleIds, orgRoleIds, isOverwrite, isStrict, needCache);
    }

    @Transactional(rollbackFor = Exception.class)
    public <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto> void bindRoles(
            final U user,
            final Long orgId,
            final Collection<Long> allRoleIds,
            final Collection<Long> globalRoleIds,
            final Collection<Long> gradingRoleIds,
            final Collection<Long> orgRoleIds,
            final boolean isOverwrite,
            final boolean isStrict,
            final boolean needCache) {
        logger.info("tenantId:{},isOverwrite = {}, isStrict = {}", user.getTenantId(), isOverwrite, isStrict);
        // When every list is null, no role changes are made. An unbuffered call still commits
        // whatever role rows this thread has buffered.
        if ((allRoleIds == null) &&
                (globalRoleIds == null) &&
                (gradingRoleIds == null) &&
                (orgRoleIds == null)) {
            logger.info("roleIds == null, return");
            if (!needCache) {
                commitBindUserRoles();
            }
            return;
        }
        if (logger.isInfoEnabled()) {
            if (allRoleIds != null) {
                logger.info("allRoleIds = " + allRoleIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
            }
            if (globalRoleIds != null) {
                logger.info("globalRoleIds = " + globalRoleIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
            }
            if (gradingRoleIds != null) {
                logger.info("gradingRoleIds = " + gradingRoleIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
            }
            if (orgRoleIds != null) {
                logger.info("orgRoleIds = " + orgRoleIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
            }
        }
        // A single read of the user's existing relations is shared by all five passes below.
        final List<RoleUserRel> existRels = roleUserRelDao.findByUserId(user.getId());
        logger.info("exist role-user-rels.size = " + existRels.size());
        // The untyped list compares against every existing relation. Under overwrite, any held
        // role missing from it (above id 1) is removed, whatever its type.
        Triple<Set<RoleUserRel>, Set<RoleUserRel>, Set<Long>> allRelsTriple = processRoleUserRels(user, null, allRoleIds, existRels, null, isOverwrite, isStrict);
        Triple<Set<RoleUserRel>, Set<RoleUserRel>, Set<Long>> globalRelsTriple = processRoleUserRels(user, null, globalRoleIds, existRels, RoleTypeEnum.GLOBAL.getType(), isOverwrite, isStrict);
        Triple<Set<RoleUserRel>, Set<RoleUserRel>, Set<Long>> gradingRelsTriple = processRoleUserRels(user, null, gradingRoleIds, existRels, RoleTypeEnum.HIERARCHY.getType(), isOverwrite, isStrict);
        Triple<Set<RoleUserRel>, Set<RoleUserRel>, Set<Long>> orgRelsTriple = processRoleUserRels(user, orgId, orgRoleIds, existRels, RoleTypeEnum.ORG.getType(), isOverwrite, isStrict);
        // globalRoleIds is passed a second time with type PRE, so pre-made roles in that list are
        // bound too. Under overwrite, PRE relations missing from the list are removed.
        Triple<Set<RoleUserRel>, Set<RoleUserRel>, Set<Long>> preRoleRelsTriple = processRoleUserRels(user, null, globalRoleIds, existRels, RoleTypeEnum.PRE.getType(), isOverwrite, isStrict);

        Set<RoleUserRel> exisAllRels = null;
        Set<RoleUserRel> insertingAllRels = null;
        Set<Long> deletingAllRoleIds = null;
        if (allRelsTriple != null) {
            exisAllRels = allRelsTriple.getLeft();
            insertingAllRels = allRelsTriple.getMiddle();
            deletingAllRoleIds = allRelsTriple.getRight();
        }
        Set<RoleUserRel> existGlobalRels = null;
        Set<RoleUserRel> insertingGlobalRels = null;
        Set<Long> deletingGlobalRoleIds = null;
        if (globalRelsTriple != null) {
            existGlobalRels = globalRelsTriple.getLeft();
            insertingGlobalRels = globalRelsTriple.getMiddle();
            deletingGlobalRoleIds = globalRelsTriple.getRight();
        }
        Set<RoleUserRel> existGradingRels = null;
        Set<RoleUserRel> insertingGradingRels = null;
        Set<Long> deletingGradingRoleIds = null;
        if (gradingRelsTriple != null) {
            existGradingRels = gradingRelsTriple.getLeft();
            insertingGradingRels = gradingRelsTriple.getMiddle();
            deletingGradingRoleIds = gradingRelsTriple.getRight();
        }
        Set<RoleUserRel> existOrgRels = null;
        Set<RoleUserRel> insertingOrgRels = null;
        Set<Long> deletingOrgRoleIds = null;
        if (orgRelsTriple != null) {
            existOrgRels = orgRelsTriple.getLeft();
            insertingOrgRels = orgRelsTriple.getMiddle();
            deletingOrgRoleIds = orgRelsTriple.getRight();
            // For a positive orgId, ORG-type existing rows, inserts and removals are narrowed to
            // the enabled ORG roles of that org. If the org has no such roles, no narrowing is
            // done.
            if ((orgId != null) && (orgId > 0)) {
                RoleModel.Request.Query query = new RoleModel.Request.Query();
                query.setTenantId(user.getTenantId());
                if (query.getStatus() == null) {
                    query.setStatus(1);
                }
                query.setType(RoleTypeEnum.ORG.getType());
                query.setOrgId(orgId);
                List<Role> roles = roleService.list(query, Sort.unsorted());
                if ((roles != null) && !roles.isEmpty()) {
                    if ((existOrgRels != null) && !existOrgRels.isEmpty()) {
                        existOrgRels = existOrgRels.stream().filter(rel -> roles.stream().anyMatch(r -> r.getId().equals(rel.getRoleId())))
                                .collect(Collectors.toSet());
                    }
                    if ((insertingOrgRels != null) && !insertingOrgRels.isEmpty()) {
                        insertingOrgRels = insertingOrgRels.stream().filter(rel -> roles.stream().anyMatch(r -> r.getId().equals(rel.getRoleId())))
                                .collect(Collectors.toSet());
                    }
                    if ((deletingOrgRoleIds != null) && !deletingOrgRoleIds.isEmpty()) {
                        deletingOrgRoleIds = deletingOrgRoleIds.stream().filter(id -> roles.stream().anyMatch(r -> r.getId().equals(id)))
                                .collect(Collectors.toSet());
                    }
                }
            }
        }
        Set<RoleUserRel> existPreRoleRels = null;
        Set<RoleUserRel> insertingPreRoleRels = null;
        Set<Long> deletingPreRoleIds = null;
        if (preRoleRelsTriple != null) {
            existPreRoleRels = preRoleRelsTriple.getLeft();
            insertingPreRoleRels = preRoleRelsTriple.getMiddle();
            deletingPreRoleIds = preRoleRelsTriple.getRight();
        }
        Set<RoleUserRel> insertingRels = new HashSet<>();
        if (insertingAllRels != null) {
            insertingRels.addAll(insertingAllRels);
        }
        if (insertingGlobalRels != null) {
            insertingRels.addAll(insertingGlobalRels);
        }
        if (insertingGradingRels != null) {
            insertingRels.addAll(insertingGradingRels);
        }
        if (insertingOrgRels != null) {
            insertingRels.addAll(insertingOrgRels);
        }
        if (insertingPreRoleRels != null) {
            insertingRels.addAll(insertingPreRoleRels);
        }
        // Inserts are buffered or saved before any removal. Removals are not buffered and happen
        // at once through unbindRoles, even when needCache is true.
        bindUserRoles(insertingRels, needCache);
        // Example: held roles {1, 4, 6}, untyped list {4, 9}, overwrite on. Role 9 is inserted if
        // valid and 6 is removed. Role 1 stays because processRoleUserRels never marks ids of 1 or
        // less for deletion.
        if (isOverwrite) {
            Set<Long> deleltingRoleIds = new HashSet<>();
            if ((deletingAllRoleIds != null) && !deletingAllRoleIds.isEmpty()) {
                deleltingRoleIds.addAll(deletingAllRoleIds);
            }
            if ((deletingGlobalRoleIds != null) && !deletingGlobalRoleIds.isEmpty()) {
                deleltingRoleIds.addAll(deletingGlobalRoleIds);
            }
            if ((deletingGradingRoleIds != null) && !deletingGradingRoleIds.isEmpty()) {
                deleltingRoleIds.addAll(deletingGradingRoleIds);
            }
            if ((deletingOrgRoleIds != null) && !deletingOrgRoleIds.isEmpty()) {
                deleltingRoleIds.addAll(deletingOrgRoleIds);
            }
            if ((deletingPreRoleIds != null) && !deletingPreRoleIds.isEmpty()) {
                deleltingRoleIds.addAll(deletingPreRoleIds);
            }
            if ((deleltingRoleIds != null) && !deleltingRoleIds.isEmpty()) {
                unbindRoles(user.getTenantId(), user.getId(), deleltingRoleIds);
            }
        }
    }

    private <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto>  Triple<Set<RoleUserRel>, Set<RoleUserRel>, Set<Long>> processRoleUserRels(
            final U user,
            final Long orgId,
            final Collection<Long> roleIds,
            final Collection<RoleUserRel> existTotalRels,
            final Integer roleType,
            final boolean isOverwrite,
            final boolean isStrict) {
        // A null or empty list returns null, so overwriting with an empty list removes nothing for
        // that type.
        if ((roleIds == null) || roleIds.isEmpty()) {
            return null;
        }
        // Existing relations are narrowed to the requested type; a null type keeps them all. The
        // comparison is made on int values.
        final Set<RoleUserRel> existRels = existTotalRels.stream().filter(rel -> ((roleType == null) || rel.getRelType() == roleType.intValue()))
                .collect(Collectors.toSet());
        // Each id without an existing relation is looked up. It becomes a relation only if the
        // role is tenant-less (null or non-positive tenant) or in the user's tenant, and its type
        // matches roleType when one is given. ORG relations also record the orgId. Relations are
        // built here and saved only by the caller.
        final Set<RoleUserRel> insertingRels = roleIds.stream().filter(roleId -> existRels.stream().map(RoleUserRel::getRoleId)
                        .noneMatch(existRoleId -> existRoleId.equals(roleId))).filter(Objects::nonNull).map(roleId -> {
                    Specification<Role> specification = (Specification<Role> & Serializable) (root, criteriaQuery, builder) -> {
                        final List<Predicate> predicates = new ArrayList<>();
                        if ((roleId != null) && (roleId > 0)) {
                            predicates.add(builder.equal(root.get("id"), roleId));
                        }
                        if (!predicates.isEmpty()) {
                            criteriaQuery.where(predicates.stream().toArray(Predicate[]::new));
                        }
                        return criteriaQuery.getRestriction();
                    };
                    final Optional<Role> existsRole = roleDao.findOne(specification);
                    if (existsRole.isPresent()) {
                        Role role = existsRole.get();
                        if ((role.getTenantId() == null) ||
                                        (role.getTenantId() <= 0) ||
                                        role.getTenantId().equals(user.getTenantId())) {

                            Integer relType = role.getType();
                            if ((roleType == null) || (relType == roleType)) {
                                logger.info("RoleUserRel.relType = {}", relType);
                                RoleUserRel roleUserRel = new RoleUserRel();
                                roleUserRel.setTenantId(user.getTenantId());
                                roleUserRel.setRoleId(roleId);
                                roleUserRel.setUserId(user.getId());
                                if (relType.intValue() == RoleTypeEnum.ORG.getType()) {
                                    roleUserRel.setOrgId(orgId);
                                }
                                roleUserRel.setRelType(relType);
                                return roleUserRel;
                            }
                            // In strict mode a mismatch aborts the whole bind, and the transaction
                            // rolls back on the exception. Otherwise the id is silently dropped. The
                            // global list passes as GLOBAL and as PRE, each binding its own type.
                            if (isStrict && !(GLOBAL_LIST_ROLE_TYPES.contains(roleType) && GLOBAL_LIST_ROLE_TYPES.contains(relType))) {
                                String message = "角色(id:" + role.getId() + "type:" + relType + ")不是type = " + roleType + "的角色";
                                throw new IllegalArgumentException(message);
                            }
                            return null;
                        }
                        // A role from another tenant aborts the bind in strict mode and is dropped
                        // silently otherwise.
                        if (isStrict) {
                            String message = "用户(" + user.getId() + ")所在租户(" + user.getTenantId() + ")和角色"
                                    + "(" + role.getId() + ")所在租户(" + role.getTenantId() + ")不一致";
                            throw new IllegalArgumentException(message);
                        }
                        return null;
                    }
                    // An id with no role row fails in strict mode and is skipped otherwise.
                    if (isStrict) {
                        String message = "数据库中不存在角色(id:" + roleId +")";
                        throw new IllegalArgumentException(message);
                    }
                    return null;

                }).filter(Objects::nonNull).collect(Collectors.toSet());
        Set<Long> deletingRoleIds;
        // Under overwrite, existing relations of this type whose role is not in the list are
        // marked for deletion, except role ids of 1 and below. Without overwrite, the third
        // element is null and the caller deletes nothing for this type.
        if (isOverwrite) {
            deletingRoleIds = existRels.stream().filter(Objects::nonNull).filter(rel -> roleIds.stream().filter(Objects::nonNull)
                    .noneMatch(roleId -> roleId.equals(rel.getRoleId())))
                    .filter(rel -> (rel.getRoleId() > 1))
                    .map(RoleUserRel::getRoleId).filter(Objects::nonNull)
                    .collect(Collectors.toSet());
        } else {
            deletingRoleIds = null;
        }
        return Triple.of(existRels, insertingRels, deletingRoleIds);
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindOrgs(final Long tenantId, final long userId, final Collection<Long> orgIds, final String modules, final boolean isOverwrite, final boolean isStrict, final boolean needCache) {
        User existEntity;
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setUserId(userId);
        // A positive tenant confines the user lookup; otherwise only the user id is matched.
        // Either way a missing user throws IllegalArgumentException.
        if ((tenantId != null) && (tenantId > 0)) {
            query.setTenantId(tenantId);
            existEntity = findOne(query).orElseThrow(() -> new IllegalArgumentException("未找到用户实体(tenantId:" + tenantId + ", userId:" + userId + ")"));
        } else {
            existEntity = findOne(query).orElseThrow(() -> new IllegalArgumentException("未找到用户实体(userId:" + userId + ")"));
        }
        bindOrgs(existEntity, orgIds, modules, isOverwrite, isStrict, needCache);
    }

    @Transactional(rollbackFor = Exception.class)
    public <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto> void bindOrgs(
            U user, Collection<Long> orgIds, String modules, boolean isOverwrite, boolean isStrict, boolean needCache) {
        logger.info("isOverwrite = {}, isStrict = {}", isOverwrite, isStrict);
        // null means no org change. An empty list without overwrite is also no change. An empty
        // list with overwrite removes every held org within the modules' scope.
        if (orgIds == null) {
            logger.info("orgIds == null, return");
            if(!needCache){
                commitBindUserOrgs();
            }
            return;
        } else if (orgIds.isEmpty() && !isOverwrite) {
            logger.info("orgIds isEmpty and isOverwrite = false, return");
            if(!needCache){
                commitBindUserOrgs();
            }
            return;
        }
        // 用户需要赋予的所有组织和子公司
        Set<Long> orgIdSet;
        if (orgIds instanceof Set) {
            orgIdSet = (Set<Long>) orgIds;
        } else {
            orgIdSet = new HashSet<>(orgIds);
        }
        // Null ids are removed before the set is used.
        orgIdSet = orgIdSet.stream().filter(Objects::nonNull).collect(Collectors.toSet());

        if (logger.isInfoEnabled()) {
            logger.info("orgIds = " + orgIdSet.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
        }

        Set<String> filterParentIdsSet;
        Set<String> parentIdsSet;
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(user.getTenantId());
        query.setStatus(1);
        query.setAttributes(Stream.of("orgId", "orgName", "parentId", "parentIds", "tenantId", "orgCode", "orgType", "defaultOrgRoleId").collect(Collectors.toSet()));
        // Only enabled orgs of the user's tenant, with the listed attributes, are loaded. They
        // serve both the tree expansion and the existence checks.
        List<OrgStruct> tenantOrgs = orgStructDao.findAttributes(query, Sort.unsorted());

        // modules is a comma-separated list of org codes. Their parentIds paths limit which held
        // orgs an overwrite may remove; no modules means no limit.
        filterParentIdsSet = filterParentIds(user.getTenantId(), modules, tenantOrgs);

        if (orgIdSet.isEmpty()) {
            // no orgs are selected.
            parentIdsSet = Collections.emptySet();
        } else {
            Set<Long> orgIdSets = orgIdSet;
            parentIdsSet = tenantOrgs.stream()
                    .filter(Objects::nonNull)
                    // find inserting orgIds
                    .filter(o -> orgIdSets.stream().anyMatch(id -> id.equals(o.getOrgId())))
                    .map(OrgStruct::getParentIds)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            if (StringUtils.isNotEmpty(modules)) {
                logger.info("update_user_filter,userId:{}, parentIdsSet:{}, filterParentIdsSet:{}", user.getId(), parentIdsSet, filterParentIdsSet);
                parentIdsSet = parentIdsSet.stream()
                        .filter(p -> filterParentIdsSet.stream().anyMatch(f -> p.startsWith(f)))
                        .collect(Collectors.toSet());
            }
        }

        // 精简分支集合
        parentIdsSet = OrgUtils.compressParentIdsCollection(parentIdsSet);

        // 用户需要赋予的所有组织和子公司
        Pair<List<OrgStruct>, Set<Long>> treeAllOrgIdsPair = TreeUtils.buildTreeAndCascadeCheckKeys(tenantOrgs, orgIdSet);
        List<OrgStruct> orgTree = treeAllOrgIdsPair.getLeft();
        Set<Long> allOrgIds = treeAllOrgIdsPair.getRight();

        // 用户已存在的所有组织关系
        Set<Long> existOrgIds = orgUserRelDao.findOrgIdsByUserId(user.getId());

        logger.info("exist org-user({})-rels.size = {}", user.getId(), existOrgIds.size());

        Set<OrgUserRel> insertingRels;
        if (!allOrgIds.isEmpty()) {
            insertingRels = allOrgIds
                    .stream()
                    // filter non-inserted orgIds
                    .filter(orgId -> !existOrgIds.contains(orgId))
                    // filter-out null
                    .filter(Objects::nonNull)
                    .map(orgId -> {
                        // An id that is not among the tenant's enabled orgs fails in strict mode
                        // and is skipped otherwise.
                        Optional<OrgStruct> existsOrg = tenantOrgs.stream().filter(o -> o.getId().equals(orgId)).findFirst();
                        if (existsOrg.isPresent()) {
                            OrgUserRel orgUserRel = new OrgUserRel();
                            orgUserRel.setTenantId(user.getTenantId());
                            orgUserRel.setOrgStructId(orgId);
                            orgUserRel.setUserId(user.getId());
                            orgUserRel.setFullSelectedFlag(true);
                            return orgUserRel;
                        } else if (isStrict) {
                            String message = "数据库中不存在组织(id:" + orgId + ", tenantId:" + user.getTenantId() + ")";
                            logger.warn(message);
                            throw new IllegalArgumentException(message);
                        } else {
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());

            List<Long> rootIds = tenantOrgs.stream()
                    .filter(o -> o.getParentId() == null || o.getParentId() == 0)
                    .map(OrgStruct::getOrgId)
                    .collect(Collectors.toList());
            if (rootIds == null) {
                String message = "无效数据，租户(" + user.getTenantId() + ")无根组织";
                logger.warn(message);
                throw new IllegalArgumentException(message);
            }
            // Each org in the new relations that has a default org role gives an ORG-type role
            // relation for the user.
            Set<RoleUserRel> insertingDefaultRoleRels = tenantOrgs.stream()
                    // find inserting orgIds
                    .filter(o -> insertingRels.stream().anyMatch(rel -> rel.getOrgStructId().equals(o.getOrgId())))
                    .map(o -> {
                        if (o.getDefaultOrgRoleId() != null) {
                            RoleUserRel roleUserRel = new RoleUserRel();
                            roleUserRel.setRoleId(o.getDefaultOrgRoleId());
                            roleUserRel.setTenantId(o.getTenantId());
                            roleUserRel.setUserId(user.getId());
                            roleUserRel.setRelType(RoleTypeEnum.ORG.getType());
                            return roleUserRel;
                        } else {
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            // The default roles are passed to bindUserRoles before the org rows go to
            // bindUserOrgs, both with the same needCache.
            bindUserRoles(insertingDefaultRoleRels, needCache);
        } else {
            insertingRels = Collections.emptySet();
        }

        bindUserOrgs(insertingRels, needCache);

        // Overwrite keeps the selection and everything just inserted. Every other held org goes to
        // the unbind step without cascading, and that step also drops the default org roles of the
        // removed orgs. Example: held {10, 11, 12} with selection {11, 13} inserts 13 and passes
        // {10, 12} on.
        if (isOverwrite) {
            Set<Long> insertedOrgIds = insertingRels.stream().filter(Objects::nonNull)
                    .map(OrgUserRel::getOrgStructId)
                    .collect(Collectors.toSet());
            if (!insertedOrgIds.isEmpty()) {
                allOrgIds.addAll(insertedOrgIds);
            }
            // 需要删除的组织
            Set<Long> deletingOrgIds = existOrgIds
                    .stream()
                    // filter-out null
                    .filter(Objects::nonNull)
                    .filter(existOrgId ->
                            // except for inserting
                            allOrgIds.stream()
                                    .filter(Objects::nonNull)
                                    .noneMatch(insertedOrgId -> insertedOrgId.equals(existOrgId))
                    )
                    // filter-out null
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            unbindOrgsWithFilterParentIdsSet(user.getTenantId(), user.getId(), filterParentIdsSet, deletingOrgIds, false);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindApps(long userId, Collection<Long> appIds, boolean isOverwrite, boolean isStrict) {
        User existEntity = this.findUserById(userId)
                .orElseThrow(() -> new IllegalArgumentException("未找到用户(" + userId + ")实体"));

        // Loads the user with User.graph.account and throws when none is found before delegating.
        this.bindApps(existEntity, appIds, isOverwrite, isStrict);

    }

    public <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto> void bindApps(
            U user, Collection<Long> appIds, boolean isOverwrite, boolean isStrict) {
        logger.info("isOverwrite = {}, isStrict = {}", isOverwrite, isStrict);
        // null leaves the user's apps unchanged. An empty list with overwrite deletes all app
        // relations of the user first.
        if (appIds == null) {
            return;
        } else if (appIds.isEmpty()) {
            if (isOverwrite) {
                logger.info("appIds == null, isOverwrite = true, clean all");
                userAppDao.deleteByUserId(user.getId());
            } else {
                logger.info("appIds == null, isOverwrite = false, return");
            }
        }
        logger.info("appIds = " + appIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));

        // 用户已存在的所有租户应用关系
        List<UserApp> existRels = userAppDao.findByUserId(user.getId());

        logger.info("exist user-app-rels.size = " + existRels.size());

        Set<UserApp> insertingRels = appIds.stream()
                // filter non-inserted appIds
                .filter(appId -> existRels.stream()
                        .map(UserApp::getAppId)
                        .noneMatch(newAppId -> newAppId.equals(appId))
                )
                // filter-out null
                .filter(Objects::nonNull)
                .map(appId -> {
                    // Each new id is checked against the app table. A missing app fails in strict
                    // mode and is skipped otherwise.
                    boolean exists = appDao.existsById(appId);
                    if(!exists) {
                        if (isStrict) {
                            String message = "数据库中不存在应用(id:" + appId + ")";
                            throw new IllegalArgumentException(message);
                        } else {
                            return null;
                        }
                    }
                    UserApp userApp = new UserApp();
                    userApp.setAppId(appId);
                    userApp.setUserId(user.getId());
                    return userApp;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // New relations are saved together through the collection overload; app relations never
        // use the thread buffer.
        this.bindApps(insertingRels);

        // Under overwrite, held apps not in the list are deleted one row at a time.
        if (isOverwrite) {
            existRels.stream()
                    // find deleting appIds
                    .filter(rel -> appIds.stream()
                            .filter(Objects::nonNull)
                            .noneMatch(appId -> appId.equals(rel.getAppId()))
                    )
                    .forEach(rel -> {
                        // A failing delete is logged and the remaining deletes are still tried.
                        try {
                            userAppDao.deleteById(rel.getId());
                        } catch (Exception e) {
                            logger.warn(e.getMessage(), e);
                        }
                    });
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindApps(Collection<UserApp> rels) {
        // Saves and flushes all given relations in one call; a null or empty collection does
        // nothing.
        if (rels != null && !rels.isEmpty()) {
            userAppDao.saveAllAndFlush(rels);
        }
    }

    // Returns true when the route has no mapping for the URI and method, when the mapping skips
    // authentication or authorization, or when it lists no resource codes. Otherwise the user is
    // filled with the resources bit and allowed when any of their codes is listed. Example:
    // mapping {a, b} and user codes {b, c} give true through b.
    public boolean checkUriAuthz(UserModel.Request.CheckUriAuthzQuery checkUriAuthzQuery) {
        Long userId = checkUriAuthzQuery.getUserId();
        logger.info("userId = {}", userId);

        Long routeId = checkUriAuthzQuery.getRouteId();

        Map<RequestUri, RequestUriAuthz> requestUriAuthzMap = serviceApiService.getRequestUriAndResourceCodesMapByRouteId(routeId);

        RequestUri requestUri = new RequestUri(checkUriAuthzQuery.getRequestUri(), checkUriAuthzQuery.getRequestMethod());
        RequestUriAuthz requestUriAuthz = RequestMappingHelper.lookupRequestUri(requestUri, requestUriAuthzMap, false);
        if (requestUriAuthz == null) {
            logger.info("requestUriAuthz == null, skip, return true");
            return true;
        } else {
            if (requestUriAuthz.getSkipAuthentication() != null && requestUriAuthz.getSkipAuthentication()) {
                logger.info("skipAuthentication, skip, return true");
                return true;
            } else if (requestUriAuthz.getSkipAuthorization() != null && requestUriAuthz.getSkipAuthorization()) {
                logger.info("skipAuthorization, skip, return true");
                return true;
            } else {
                Set<String> resourceCodes = requestUriAuthz.getResourceCodes();
                if (CollectionUtils.isEmpty(resourceCodes)) {
                    logger.info("resourceCodes.isEmpty, skip, return true");
                    return true;
                } else {
                    // findById throws for an unknown user id, so this path fails rather than
                    // returning false.
                    User user = this.findById(userId, BinaryUtils.toBinary(ExtraInfo.resources));
                    Set<String> userResourceCodes = user.getResourceCodes();

                    return userResourceCodes.parallelStream().anyMatch(resourceCodes::contains);
                }
            }
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long tenantId, long userId, int status) {
        // Loaded through the cached lookup with no modules and dimension 0. Only disabling (status
        // 0) is checked against the admin flag; any other status is applied without checks.
        User existEntity = this.findByTenantIdAndUserId(tenantId, userId, null, 0);

        if(status == 0){
            if(existEntity.isAdmin()){
                throw new IllegalArgumentException("不能禁用租户管理员");
            }
        }
        existEntity.setStatus(status);

        saveAndFlush(existEntity);
        userPubService.sendUserToPubsub(existEntity,tenantId);
    }

    public Long findIdByTenantIdAndCode(long tenantId, String userCode) {
        // When several users share the code in the tenant, the first id returned is used; no match
        // gives null.
        List<Long> userIds = userDao.selectIdsByTenantIdAndUserCode(tenantId,userCode);
        if (userIds == null || userIds.isEmpty()) {
            return null;
        } else {
            return userIds.stream().findFirst().get();
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void unbindRoles(long tenantId, long userId, Collection<Long> roleIds) {
        // Null or empty does nothing. Otherwise the matching relations are deleted directly,
        // outside the thread buffer.
        if (roleIds == null || roleIds.isEmpty()) {
            return;
        }
        Set<Long> deletingRoleIds;
        if (roleIds instanceof Set) {
            deletingRoleIds = (Set<Long>) roleIds;
        } else {
            deletingRoleIds = new HashSet<>(roleIds);
        }
        roleUserRelDao.deleteByTenantIdAndUserIdAndRoleIds(tenantId, userId, deletingRoleIds);
    }

    @Transactional(rollbackFor = Exception.class)
    public void unbindOrgs(long tenantId, long userId, String modules, Collection<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return;
        }
        // Turns the module codes into scope paths from the database, then removes orgs with
        // cascade on, which also reaches the orgs under each removed one.
        Set<String> filterParentIdsSet = filterParentIds(tenantId, modules);
        unbindOrgsWithFilterParentIdsSet(tenantId, userId, filterParentIdsSet, orgIds, true);
    }

    // Builds the final set of org relations to delete for the user and the default roles that go
    // with them. The ids of the ancestors in each affected org's path are always added to the set.
    // When given a Set, that same set is extended in place.
    private void unbindOrgsWithFilterParentIdsSet(long tenantId, long userId, final Set<String> filterParentIdsSet, Collection<Long> orgIds, boolean cascade) {
        if (orgIds == null || orgIds.isEmpty()) {
            return;
        }
        Set<Long> deleltingOrgIds;
        if (orgIds instanceof Set) {
            deleltingOrgIds = (Set<Long>) orgIds;
        } else {
            deleltingOrgIds = new HashSet<>(orgIds);
        }

        Set<String> attributes = Stream.of("orgId", "parentIds", "defaultOrgRoleId").collect(Collectors.toSet());
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(tenantId);
        query.setOrgIds(deleltingOrgIds);
        query.setAttributes(attributes);
        List<OrgStruct> orgs = orgStructDao.findAttributes(query, Sort.unsorted());
        // With cascade, the loaded orgs are replaced by every org under their parentIds paths. The
        // paths are first merged by OrgUtils.compressParentIdsCollection so that nested paths are
        // not queried twice.
        if (cascade) {
            Set<String> deletingParentIdsSet = orgs.stream().map(OrgStruct::getParentIds).collect(Collectors.toSet());
            deletingParentIdsSet = OrgUtils.compressParentIdsCollection(deletingParentIdsSet);
            query = new OrgModel.Request.Query();
            query.setTenantId(tenantId);
            query.setFilterParentIds(deletingParentIdsSet);
            query.setAttributes(attributes);
            orgs = orgStructDao.findAttributes(query, Sort.unsorted());
        }

        Set<Long> parentOrgIdSet = orgs.stream()
                .map(org -> OrgUtils.findOrgIdInParentIds(org.getParentIds()))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        // Example: if org 7's path yields ids {1, 3, 7}, ids 1 and 3 are added, so the user's
        // relations to those ancestor orgs are deleted too.
        Set<Long> additionOrgIds = parentOrgIdSet.stream()
                .filter(parentOrgId -> deleltingOrgIds.stream().noneMatch(orgId -> orgId.equals(parentOrgId)))
                .collect(Collectors.toSet());
        if (!additionOrgIds.isEmpty()) {
            query = new OrgModel.Request.Query();
            query.setTenantId(tenantId);
            query.setOrgIds(additionOrgIds);
            query.setAttributes(attributes);
            List<OrgStruct> additionOrgs = orgStructDao.findAttributes(query, Sort.unsorted());
            orgs.addAll(additionOrgs);
            deleltingOrgIds.addAll(additionOrgIds);
        }

        Set<Long> deletingDefaultRoleIds = new HashSet<>();
        // An org is in scope when its parentIds starts with one of the scope paths, and an empty
        // scope admits every org. In-scope orgs add their own id and their default org role for
        // removal.
        orgs.stream()
                .filter(o -> filterParentIdsSet.isEmpty() || filterParentIdsSet.stream().anyMatch(p -> o.getParentIds().startsWith(p)))
                .forEach(o -> {
                    Long orgId = o.getOrgId();
                    deleltingOrgIds.add(orgId);
                    if (o.getDefaultOrgRoleId() != null) {
                        deletingDefaultRoleIds.add(o.getDefaultOrgRoleId());
                    }
                });

        // One delete covers all org relations; the default roles are removed afterwards by
        // unbindRoles.
        if (deleltingOrgIds != null && !deleltingOrgIds.isEmpty()) {
            orgUserRelDao.deleteByTenantIdAndUserIdAndOrgIds(tenantId, userId, deleltingOrgIds);
        }

        if (!deletingDefaultRoleIds.isEmpty()) {
            unbindRoles(tenantId, userId, deletingDefaultRoleIds);
        }
    }

    private Set<String> filterParentIds(long tenantId, String modules) {
        // StringUtils.split returns null for null input, so null or blank modules give an empty
        // scope, meaning no limit.
        String[] orgCodeArray = StringUtils.split(modules, ",");
        if (ArrayUtils.isEmpty(orgCodeArray)) {
            return Collections.emptySet();
        }
        Set<String> orgCodes = Stream.of(orgCodeArray).filter(Objects::nonNull).collect(Collectors.toSet());
        List<String> filteringParentIdsList;
        if (orgCodes != null && !orgCodes.isEmpty()) {
            filteringParentIdsList = orgStructDao.findParentIdsByTenantIdAndOrgCodes(tenantId, orgCodes);
        } else {
            filteringParentIdsList = Collections.emptyList();
        }
        return filterParentIds(filteringParentIdsList);
    }

    // Same as above, but the code-to-path lookup uses orgs already loaded, restricted to this
    // tenant, instead of a database query.
    private Set<String> filterParentIds(long tenantId, String modules, List<OrgStruct> tenantOrgs) {
        String[] orgCodeArray = StringUtils.split(modules, ",");
        if (ArrayUtils.isEmpty(orgCodeArray)) {
            return Collections.emptySet();
        }
        Set<String> orgCodes = Stream.of(orgCodeArray).filter(Objects::nonNull).collect(Collectors.toSet());
        List<String> filteringParentIdsList;
        filteringParentIdsList = tenantOrgs
                .stream()
                .filter(o -> o.getTenantId() != null && tenantId == o.getTenantId())
                .filter(o -> orgCodes.stream().anyMatch(code -> code.equals(o.getOrgCode())))
                .map(OrgStruct::getParentIds)
                .collect(Collectors.toList());
        return filterParentIds(filteringParentIdsList);
    }

    // Sorting places each path before the longer paths that start with it. A path is kept only
    // when no kept path is its prefix, which leaves the shortest covering paths. Example: [ab, a,
    // c] sorts to [a, ab, c] and yields {a, c}. The list is sorted in place.
    private Set<String> filterParentIds(List<String> filteringParentIdsList) {
        if (filteringParentIdsList == null || filteringParentIdsList.isEmpty()) {
            return Collections.emptySet();
        }

        Collections.sort(filteringParentIdsList);

        final Set<String> filterParentIdsSet = new HashSet<>();
        filteringParentIdsList.stream().filter(filteringParentIds ->
                // 判断不是重复和被过滤掉
                filterParentIdsSet.stream().noneMatch(filterParentIds ->
                        StringUtils.startsWith(filteringParentIds, filterParentIds)))
                .forEach(filterParentIdsSet::add);

        return filterParentIdsSet;
    }

    /**
     * 批量导入用户时，仅在未传用户id时按账户查找该租户下已存在的用户id
     *
     * @param models
     */
    public void filterUser(final List<UserModel.Request.Create> models) {
        // The account is sought by phone, then email, then with the user code read as a phone
        // number. With an account and a positive tenant, the model gets the id of the first user
        // of that account in the tenant, or else of a user holding its code. In every other case
        // the model stays as it was.
        for (UserModel.Request.Create create : models) {
            if (null == create) continue;
            Long userId = 0L;
            Account account = null;
            AccountModel.Request.Create createAccount = create.getAccount();
            if (null != create.getUserId() && create.getUserId() > 0L) {
                continue;
            }
            if (createAccount != null) {
                if (StringUtils.isNotBlank(createAccount.getTelPhone())) {
                    account = accountDao.findByTelPhone(createAccount.getTelPhone());
                }
                if (StringUtils.isNotBlank(createAccount.getEmail()) && null == account) {
                    account = accountDao.findByEmail(createAccount.getEmail());
                }
                if (StringUtils.isNotBlank(create.getUserCode()) && null == account) {
                    account = accountDao.findByTelPhone(create.getUserCode());
                }
            }

            if (null == account || null == account.getAccountId() || account.getAccountId() == 0L) {
                continue;
            }
            Long accountId = account.getAccountId();
            if (create.getTenantId() == null || create.getTenantId() == 0L) {
                continue;
            }
            List<User> users = userDao.findByTenantIdAndAccountId(create.getTenantId(), accountId);
            User user = users.stream().findFirst().orElse(null);
            // 当userCode不为空时查用户表中是否存在且该用户此租户下存在
            if (null == user && StringUtils.isNotBlank(create.getUserCode())) {
                userId = findIdByTenantIdAndCode(create.getTenantId(), create.getUserCode());
            }
            if (null != user) {
                create.setUserId(user.getId());
            } else if (null != userId && userId > 0L) {
                create.setUserId(userId);
            }
        }
    }

    // The body is empty, so calling it removes nothing from any cache.
    public void clearCache(final long userId) {
    }

    // Loads the listed users with User.graph.account and then runs an org query and a role query
    // for each user, so the cost grows with the number of ids. Org and role names and codes are
    // joined with /.
    public List<UserExportDto> getExportData(List<Long> userIds) {

        SearchFilter searchFilter = SearchFilter.build("id", Operator.IN, userIds.toArray());
        Specification<User> specification = DynamicSpecifications.bySearchFilter(Stream.of(searchFilter).collect(Collectors.toList()));

        List<User> users = userDao.findAll(specification, Sort.unsorted(), EntityGraphs.named("User.graph.account"));
        List<UserExportDto> userExportDtos = new ArrayList<>();

        users.forEach(user -> {
            List<OrgStruct> orgs = orgService.listByTenantIdAndUserId(user.getTenantId(), user.getId(), null);
            List<Role> roles = roleService.listByUserId(user.getId());
            Account account = user.getAccount();
            UserExportDto dto = new UserExportDto();
            dto.setUserName(user.getUserName());
            dto.setUserCode(user.getUserCode());
            dto.setUserNumber(user.getUserNumber());
            dto.setUserId(user.getId().toString());
            // Statuses 1, 0 and 2 get labels; any other value leaves the export status unset.
            if (1 == user.getStatus()) {
                dto.setStatus("启用");
            } else if (0 == user.getStatus()) {
                dto.setStatus("未启用");
            } else if (2 == user.getStatus()) {
                dto.setStatus("停用");
            }
            dto.setEmail(account.getEmail());
            dto.setTelPhone(account.getTelPhone());
            dto.setAccountName(account.getUsername());
            //填充用户tag
            List<UserTag> tags = user.getUserTags();
            this.setUserExportDto(tags, dto);
            if (!CollectionUtils.isEmpty(orgs)) {
                dto.setOrgNames(orgs.stream().map(OrgStruct::getOrgName).collect(Collectors.joining("/")));
                dto.setOrgCodes(orgs.stream().map(OrgStruct::getOrgCode).collect(Collectors.joining("/")));
            }
            if (!CollectionUtils.isEmpty(roles)) {
                dto.setRoleCodes(roles.stream().map(Role::getCode).collect(Collectors.joining("/")));
                dto.setRoleNames(roles.stream().map(Role::getName).collect(Collectors.joining("/")));
            }

            userExportDtos.add(dto);
        });

        return userExportDtos;
    }

    private void setUserExportDto(List<UserTag> tags, UserExportDto dto) {
        if (CollectionUtils.isEmpty(tags)) {
            return;
        }
        for (UserTag tag : tags) {
            setUserExportDtoTags(dto, tag);
        }
    }

    // Commas in tag values become / for export. A tag with any name other than the three handled
    // is logged at warn level and left out.
    private void setUserExportDtoTags(UserExportDto dto, UserTag tag) {
        //input value by tagName

        switch (tag.getTagName()) {
            case "invoiceType":
                String invoiceType = StringUtils.trimToEmpty(tag.getTagValue());
                invoiceType = invoiceType.replaceAll(",", "/");
                dto.setInvoices(invoiceType);
                break;
            case "printingEquipment":
                String printingEquipment = StringUtils.trimToEmpty(tag.getTagValue());
                printingEquipment = printingEquipment.replaceAll(",", "/");
                dto.setPrintingEquipment(printingEquipment);
                break;
            case "ticketOpeningTerminal":
                String ticketOpeningTerminal = StringUtils.trimToEmpty(tag.getTagValue());
                ticketOpeningTerminal = ticketOpeningTerminal.replaceAll(",", "/");
                dto.setTicketOpeningTerminal(ticketOpeningTerminal);
                break;
            default:
                logger.warn("tagName:{},tagValue:{}", tag.getTagName(), tag.getTagValue());
                break;
        }

    }

    @Transactional
    //将用户与其所属组织下级组织的关系一次性修复
    public void fixUserOrg(User user) {

        // Gathers every org whose parentIds begins with the path of an org the user holds, using
        // one prefix LIKE query per path. The user is then rebound to that set with overwrite on,
        // strict off and no buffering.
        final Set<Long> orgIds = orgUserRelDao.findOrgIdsByUserId(user.getId());

        final Set<String> parentIdsSet;
        if (orgIds.isEmpty()) {
            parentIdsSet = new HashSet<>();
        } else {
            parentIdsSet = orgStructDao.findParentIdsByOrgIds(orgIds);
        }

        // 查找子组织ID
        final Set<Long> descendantOrgIds = new HashSet<>();

        for (final String parentIds : parentIdsSet) {
            final Set<Long> childrenOrgIds = orgStructDao.findOrgIdsByParentIdsLike(parentIds + "%");

            descendantOrgIds.addAll(childrenOrgIds);
        }

        bindOrgs(user, descendantOrgIds, user.getModules(), true, false, false);
    }

    /**
     * 构建用户导出列表
     *
     * @param userList
     */
    private List<UserExportDTO> buildUserForExport(List<User> userList) {
        // userSex 0 maps to one label and any other non-null value to the other. An unknown
        // sourceType is written with the unknown label, and status is written as its number text.
        return userList.stream().map(user -> {
            UserExportDTO userDTO = new UserExportDTO();
            BeanUtils.copyProperties(user.getAccount(), userDTO);
            BeanUtils.copyProperties(user, userDTO);
            userDTO.setUserName(user.getUserName());
            userDTO.setChangePasswordFlag(user.getAccount().getChangePasswordFlag() ? 1 : 0);
            if (user.getUserSex() != null) {
                userDTO.setUserSex(user.getUserSex() == 0 ? "男" : "女");
            }
            SourceTypeEnum sourceTypeEnum = BaseEnum.getEnum(SourceTypeEnum.class, user.getSourceType());
            String sourceType = Objects.isNull(sourceTypeEnum) ? "未知" : sourceTypeEnum.getSourceTypeDesc();
            userDTO.setSourceType(sourceType);
            userDTO.setStatus(user.getStatus().toString());
            userDTO.setExpiredDate(user.getExpiredDate() != null ? user.getExpiredDate().toString() : null);
            return userDTO;
        }).collect(Collectors.toList());
    }

    /**
     * 构建用户组织导出列表
     *
     * @param userList
     */
    private List<UserOrgExportDTO> buildUserOrgForExport(List<User> userList) {
        // Produces one row per user per current org, so the users must already be filled with the
        // currentOrgs bit, as fillExcel does. companyNos are joined with commas.
        List<UserOrgExportDTO> all = Lists.newArrayList();
        for (User user : userList) {
            List<UserOrgExportDTO> userOrgExportDTOList = user.getCurrentOrgs().stream().map(org -> {
                UserOrgExportDTO userOrgExportDTO = new UserOrgExportDTO();
                BeanUtils.copyProperties(user.getAccount(), userOrgExportDTO);
                userOrgExportDTO.setOrgCode(org.getOrgCode());
                userOrgExportDTO.setOrgName(org.getOrgName());
                userOrgExportDTO.setTaxNum(org.getTaxNum());
                if (!CollectionUtils.isEmpty(org.getCompanyNos())) {
                    userOrgExportDTO.setCompanyNos(org.getCompanyNos().stream().collect(Collectors.joining(",")));
                }
                return userOrgExportDTO;
            }).collect(Collectors.toList());
            all.addAll(userOrgExportDTOList);
        }
        return all;
    }

    /**
     * 构建用户角色导出列表
     *
     * @param userList
     */
    private List<UserRoleExportDTO> buildUserRoleForExport(List<User> userList) {
        // Produces one row per role of each user, reading the roles that fulfill loaded.
        List<UserRoleExportDTO> all = Lists.newArrayList();

        for (User user : userList) {
            List<UserRoleExportDTO> userRoleExportDTOList = user.getRoles().stream().map(role -> {
                UserRoleExportDTO userRoleDto = new UserRoleExportDTO();
                BeanUtils.copyProperties(user.getAccount(), userRoleDto);
                userRoleDto.setRoleCode(role.getCode());
                userRoleDto.setRoleName(role.getName());
                return userRoleDto;
            }).collect(Collectors.toList());
            all.addAll(userRoleExportDTOList);
        }
        return all;
    }

    /**
     * 构建用户对应开票类型导出列表
     *
     * @param userList
     */
    private List<UserTagDTO> buildUserInvoiceTypeExport(List<User> userList) {
        // The invoiceType tag is split on commas into one row per value. distinct() then removes
        // duplicate rows according to the DTO's equals.
        return userList.stream().map(user -> {
            List<UserTagDTO> invoiceList = Lists.newArrayList();
            for (UserTag userTag : user.getUserTags()) {
                if (userTag.getTagName().equalsIgnoreCase("invoiceType") && userTag.getTagValue() != null) {
                    String[] invoices = userTag.getTagValue().split(",");
                    Arrays.stream(invoices).forEach(inv -> {
                        UserTagDTO tag = new UserTagDTO();
                        tag.setUsername(user.getAccount().getUsername());
                        tag.setTelPhone(user.getAccount().getTelPhone());
                        tag.setEmail(user.getAccount().getEmail());
                        tag.setInvoiceType(inv);
                        invoiceList.add(tag);
                    });
                }
            }
            return invoiceList;
        }).flatMap(list -> list.stream()).distinct().collect(Collectors.toList());
    }

    /**
     * 构建用户对应开票终端导出列表
     *
     * @param userList
     */
    private List<UserTerminalDTO> buildUserTerminalExport(List<User> userList) {
        // Makes one remote lookup per user for all of that user's terminals. A terminal missing
        // from the result still gets a row, without company or device data.
        return userList.stream().map(user -> {
            List<UserTerminalDTO> terminalList = Lists.newArrayList();
            for (UserTag userTag : user.getUserTags()) {
                if ("ticketOpeningTerminal".equalsIgnoreCase(userTag.getTagName())) {
                    if (StringUtils.isNotEmpty(userTag.getTagValue())) {
                        String[] terminals = userTag.getTagValue().split(",");
                        Map<String, MsTerminalQueryResponseInfo> resultMap = terminalApiService.getTerminalMap(Arrays.asList(terminals));
                        for (String terminal : terminals) {
                            UserTerminalDTO dto = new UserTerminalDTO();
                            BeanUtils.copyProperties(user.getAccount(), dto);
                            dto.setTicketOpeningTerminal(terminal);
                            MsTerminalQueryResponseInfo terminalInfo = resultMap.get(terminal);
                            if (terminalInfo != null) {
                                if (terminalInfo.getCompanyInfo() != null) {
                                    dto.setCompanyName(terminalInfo.getCompanyInfo().getCompanyName());
                                    dto.setTaxNum(terminalInfo.getCompanyInfo().getTaxNo());
                                }
                                dto.setDevNum(terminalInfo.getTerminalNo());
                            }
                            terminalList.add(dto);
                        }
                    }
                }
            }
            return terminalList;
        }).flatMap(list -> list.stream()).distinct().collect(Collectors.toList());
    }

    /**
     * 构建用户对应开票设备导出列表
     *
     * @param userList
     */
    private List<UserTerminalDTO> buildUserEquipmentExport(List<User> userList) {
        // Same shape as the terminal export, but based on the printing-equipment tag and the
        // device lookup.
        return userList.stream().map(user -> {
            List<UserTerminalDTO> equipmentList = Lists.newArrayList();
            for (UserTag userTag : user.getUserTags()) {
                if ("printingEquipment".equalsIgnoreCase(userTag.getTagName())) {
                    if (StringUtils.isNotEmpty(userTag.getTagValue())) {
                        String[] equipments = userTag.getTagValue().split(",");
                        Map<String, MsDeviceInfo> resultMap = terminalApiService.getDeviceMap(Arrays.asList(equipments));
                        for (String equipment : equipments) {
                            UserTerminalDTO dto = new UserTerminalDTO();
                            BeanUtils.copyProperties(user.getAccount(), dto);
                            dto.setPrintingEquipment(equipment);
                            MsDeviceInfo deviceInfo = resultMap.get(equipment);
                            if (deviceInfo != null) {
                                if (deviceInfo.getCompanyInfo() != null) {
                                    dto.setCompanyName(deviceInfo.getCompanyInfo().getCompanyName());
                                    dto.setTaxNum(deviceInfo.getCompanyInfo().getTaxNo());
                                }
                                dto.setDevNum(deviceInfo.getDeviceNo());
                            }
                            equipmentList.add(dto);
                        }
                    }
                }
            }
            return equipmentList;
        }).flatMap(list -> list.stream()).distinct().collect(Collectors.toList());
    }

    /**
     * 构建拓展属性导出列表
     *
     * @param userList
     */
    private List<UserTagDTO> buildUserExtExport(List<User> userList) {
        // Produces one DTO per user, including users without the extension tag, whose rows stay
        // empty. With several such tags, the last one wins.
        return userList.stream().map(user -> {
            UserTagDTO dto = new UserTagDTO();
            for (UserTag userTag : user.getUserTags()) {
                if ("businessExtensionAttribute".equalsIgnoreCase(userTag.getTagName())) {
                    BeanUtils.copyProperties(user.getAccount(), dto);
                    dto.setBusinessExtensionAttribute(userTag.getTagValue());
                    dto.setTagType("businessExtensionAttribute");
                }
            }
            return dto;
        }).collect(Collectors.toList());
    }

    private String getAccountName(Account account) {
        // Returns the first non-empty of email, phone and username.
        String accountName = account.getEmail();
        if (StringUtils.isEmpty(accountName)) {
            accountName = account.getTelPhone();
        }
        if (StringUtils.isEmpty(accountName)) {
            accountName = account.getUsername();
        }
        return accountName;
    }

  // Fills the users in parallel on the import/export pool with the currentOrgs bit, then writes
  // each requested sheet by name and skips unknown names. fulfill changes the User objects in
  // place, so the partitions hold the filled users afterwards.
  public void fillExcel(List<User> userList, SimpleExcelWriter simpleExcelWriter, Collection<String> sheets) {
    if (CollectionUtils.isEmpty(userList)) {
      return;
    }
    // Example: with a pool size of 4, 10 users give a partition size of 10 / 4 = 2 and 5 tasks,
    // while 3 users give size 1 and 3 tasks.
    int partitionSize = userList.size() > ImportExportThreadPool.CORE_POOL_SIZE ? userList.size() / ImportExportThreadPool.CORE_POOL_SIZE : 1;
    List<List<User>> partitionList = ListUtils.partition(userList, partitionSize);

    List<CompletableFuture<Void>> futureList = new ArrayList<>();
    partitionList.forEach(list -> futureList.add(CompletableFuture.runAsync(() -> list.forEach(item -> fulfill(item, BinaryUtils.toBinary(ExtraInfo.currentOrgs))), ImportExportThreadPool.get())));

    try {
      // Waits for every task. An interrupt restores the thread's flag and fails, and a task's
      // failure is rethrown with its cause.
      CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0])).get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    } catch (ExecutionException e) {
      throw new IllegalStateException(e.getCause().getMessage(), e.getCause());
    }
    List<User> userListWithFullInfo = new ArrayList<>();
    // Rebuilt from the partitions in order, so the output order matches the input list.
    partitionList.forEach(item -> userListWithFullInfo.addAll(item));

    for (String sheet : sheets) {
      switch (sheet) {
        case "人员基本信息": {
          List<UserExportDTO> userExportDTOList = buildUserForExport(userListWithFullInfo);
          simpleExcelWriter.fill("人员基本信息", userExportDTOList);
          break;
        }
        case "人员和发票类型": {
          List<UserTagDTO> userInvoiceTypeDTOList = buildUserInvoiceTypeExport(userListWithFullInfo);
          simpleExcelWriter.fill("人员和发票类型", userInvoiceTypeDTOList);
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
    // Returns error text joined with ; instead of throwing, and null on success. An action outside
    // ACTION_LISTS returns at once, before the other checks are reported.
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
    if (!RoleAccountImportService.ACTION_LISTS.contains(dto.getAction())) {
      return "操作类型不正确，操作类型应该为:{绑定,解绑}";
    }

    Account account = null;
    if (StringUtils.isNotBlank(dto.getAccount())) {
      try {
        // An unknown account surfaces as the IllegalArgumentException that findOneByUsername
        // throws, and it is turned into a message here.
        account = accountService.findOneByUsername(dto.getAccount());
      } catch (IllegalArgumentException e) {
        errMsg.add("账号\"" + dto.getAccount() + "\"不存在");
      }
    }

    Role role = null;
    if (StringUtils.isNotBlank(dto.getRoleCode())) {
      role = roleDao.findByTenantIdAndCode(tenantId, dto.getRoleCode());
      // The check-and-execute helper receives a condition (no tenant role and a positive pre-role
      // count for the tenant and code), a fallback lookup of the code under
      // PreRoleService.PER_TENANT_ID, and an identity.
      role = ObjectCheckAndExcuteUtils.docheckAndExcute(role,
          x -> Objects.isNull(x) && roleDao.queryCountPreRoleByTenantIdAndRoleIdOrRoleCode(tenantId, null,
              dto.getRoleCode(), RoleTypeEnum.PRE.getType()) > 0,
          x -> roleDao.findByTenantIdAndCode(PreRoleService.PER_TENANT_ID, dto.getRoleCode()),
          x -> x);
      if (role == null)
        errMsg.add("角色代码\"" + dto.getRoleCode() + "\"不存在");
    }

    if (! CollectionUtils.isEmpty(errMsg))
      return String.join(";", errMsg);

    UserModel.Request.Query userQuery = new UserModel.Request.Query();
    userQuery.setAccountId(account.getAccountId());
    userQuery.setTenantId(tenantId);
    // Lists under the caller's grading scope. Binding adds the role without overwrite, non-strict
    // and unbuffered, while unbinding deletes the relation rows directly.
    List<User> userList =list(userQuery, Sort.unsorted());
    List<Long> roleIds = Arrays.asList(role.getId());
    if ("绑定".equals(dto.getAction())) {
      if (! CollectionUtils.isEmpty(userList)) {
        for (User u : userList) {
          this.bindRoles(u, null, roleIds, null, null, null, false, false, false);
        }
      }
    } else if ("解绑".equals(dto.getAction())) {
      if (! CollectionUtils.isEmpty(userList)) {
        for (User u : userList) {
          this.unbindRoles(tenantId, u.getId(), roleIds);
        }
      }
    }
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
    // Goes through page(), so the caller's grading scope applies and only the first match on a
    // one-row page is returned. Both arguments must be non-null.
    Page<User> userPage = page(query, PageRequest.ofSize(1));
    return userPage.get().findFirst();
  }

  @Transactional(rollbackFor = Exception.class)
  public void saveUserPure(Tenant tenant, UserModel.Request.Create userModel, AccountModel.Request.Create accountModel, Account account) {
    // An account is created only when none is given. The user is then saved as new in the tenant
    // through saveAndFlush, and no tags, orgs or roles are bound.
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
    BeanUtils.copyProperties(userModel, user, Stream.of("account").toArray(String[]::new));
    user.setAccountId(account.getAccountId());
    user.setTenantId(tenant.getTenantId());
    user.setStatus(userModel.getStatus());
    user.setActiveStatus(userModel.getStatus());
    user.setContactAddr(userModel.getContactAddr());
    saveAndFlush(user);
  }

  @Transactional(rollbackFor = Exception.class)
  public void updateUserPure(User user, Account account) {
    // Saves the user and then the account in one transaction, without changing any binding.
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
    // Loads the user with User.graph.account, so callers can read the account without another
    // query.
    return userDao.findOne(specification, EntityGraphs.named("User.graph.account"));
  }

  public List<User> findAllById(Collection<Long> ids) {
    return userDao.findAllById(ids);
  }

  /**
   * 权限复制
   */
  public void copyPrivilege(Long tenantId, UserModel.Request.CopyPrivilege privilege) {
    // 16 is passed as the extra-info mask for fulfill. The roles, current orgs and tags read below
    // come from this loaded source user.
    User sourceUser = findById(privilege.getFromUserId(), 16);
    if (!tenantId.equals(sourceUser.getTenantId()))
      throw new IllegalArgumentException("移交人只能为当前租户！");
    // The source user is removed from the targets, and duplicates collapse in the set.
    Set<Long> toUserIds = privilege.getToUserIds().stream().filter(userId -> !sourceUser.getId().equals(userId)).collect(Collectors.toSet());
    List<String> errorList = new ArrayList<>();
    // Every target is checked before any change. It must exist, be in the tenant, have an enabled
    // account and user (status 1) and not be expired. All problems are joined into one exception.
    for (Long toUserId : toUserIds) {
      Optional<User> toUserOptional = this.findUserById(toUserId);
      if (toUserOptional.isPresent()) {
        User toUser = toUserOptional.get();
        if (!tenantId.equals(toUser.getTenantId()))
          errorList.add("受让人(" + toUserId + ")只能为当前租户");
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
        // Roles are added without overwrite, in strict mode and saved at once.
        this.bindRoles(tenantId, null, toUserId, roleIds, null, null, null, false, true, false);
      }
      if (privilege.isWithOrg()) {
        List<Long> orgIds = sourceUser.getCurrentOrgs().stream().map(org -> org.getOrgId()).collect(Collectors.toList());
        // Orgs are bound the same way: added, strict and unbuffered, with no modules scope.
        this.bindOrgs(tenantId, toUserId, orgIds, null, false, true, false);
      }
      if (privilege.isWithBusiness()) {
        User destUser = this.findById(toUserId);
        Set<String> invoiceTypeSet = new HashSet<>();
        Set<String> equipmentSet = new HashSet<>();
        Set<String> terminalSet = new HashSet<>();
        List<UserTag> tags = sourceUser.getUserTags();
        String sourceBusinessTagVal = null;
        // Tag values are split on commas and unioned with the target's values, and empty strings
        // are dropped when joining. Example: a source value a,b and a target value b,c become {a,
        // b, c}, joined in HashSet order. The sets are rebuilt for each target.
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
            businessTag = ut;
          }
        }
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
        // The extension attribute is copied only when the target has none; an existing one is left
        // as it is.
        if (businessTag == null && StringUtils.isNotEmpty(sourceBusinessTagVal)) {
          businessTag = new UserTag();
          businessTag.setTagName("businessExtensionAttribute");
          businessTag.setTagValue(sourceBusinessTagVal);
          businessTag.setUserId(toUserId);
          userTagDao.saveAndFlush(businessTag);
        }
      }
    }
    // Disabling the source writes through userDao directly, so the publish step in saveAndFlush
    // does not run for it.
    if (privilege.isDisableFromUser()) {
      sourceUser.setStatus(0);
      userDao.saveAndFlush(sourceUser);
    }
  }

    /**
     * 同步用户
     *
     * @param tenantId
     * @param batchSync
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public List<UserModel.Response.BatchSyncResult> batchCreate(long tenantId, UserModel.Request.BatchSync batchSync) {
        // Syncs each entry into the tenant. Invalid entries get code -1 and are skipped. Otherwise
        // the account and user are resolved or created, tags are saved, and orgs and roles are
        // bound unbuffered with the batch's flags.
        List<UserModel.Response.BatchSyncResult> resultList = Lists.newArrayList();
        Tenant tenant = tenantDao.findById(tenantId).orElseThrow(() -> new IllegalArgumentException("非法的租户id(" + tenantId + ")"));
        if (CollectionUtils.isEmpty(batchSync.getUsers())) {
            throw new IllegalArgumentException("用户list不能为空");
        }
        for (UserModel.Request.StandardCreate userModel : batchSync.getUsers()) {
            UserModel.Response.BatchSyncResult result = new UserModel.Response.BatchSyncResult();
            Account account = null;
            User user = null;
            long accountId = 0, userId = 0;
            // Set once the entry's user is written; a strict failure after that fails the batch.
            boolean written = false;
            try {
                Set<ConstraintViolation<UserModel.Request.StandardCreate>> constraintViolations = validator.validate(userModel, Default.class);
                if (!CollectionUtils.isEmpty(constraintViolations)) {
                    String messages = constraintViolations.stream().map(ConstraintViolation::getMessage).collect(Collectors.joining(","));
                    result.setCode("-1");
                    result.setMessage(messages);
                    resultList.add(result);
                    continue;
                }
                // PHONE_EMAIL needs a phone or an email, and OTHER needs a user code. Either
                // failure is recorded with -1 before anything is written.
                if (userModel.getAccountType().equals(AccountType.PHONE_EMAIL) && StringUtils.isBlank(userModel.getPhone()) && StringUtils.isBlank(userModel.getEmail())) {
                    result.setCode("-1");
                    result.setMessage("Phone Or Email 不能为空!");
                    resultList.add(result);
                    continue;
                }
                if (userModel.getAccountType().equals(AccountType.OTHER) && StringUtils.isBlank(userModel.getUserCode())) {
                    result.setCode("-1");
                    result.setMessage("创建域账号要求 UserCode 不能为空!");
                    resultList.add(result);
                    continue;
                }
                if (userModel.getAccountId() != null && userModel.getAccountId() > 0) {
                    accountId = userModel.getAccountId();
                    if (accountId > 0) {
                        final long finalAccountId = accountId;
                        account = accountDao.findById(accountId).orElseThrow(() -> new IllegalArgumentException("非法的账户id(" + finalAccountId + ")"));
                    }
                }
                // A given user id must exist and belong to the tenant. Its account is used when no
                // account id was passed.
                if (userModel.getUserId() != null) {
                    user = userDao.findById(userModel.getUserId(), EntityGraphs.named("User.graph.account")).orElseThrow(() -> new IllegalArgumentException("不存在的userId(" + userModel.getUserId() + ")"));
                    if (user.getTenantId() == null || tenantId != user.getTenantId()) {
                        String message = "用户所在的租户(" + user.getTenantId() + ")和传入参数的租户(" + tenantId + ")不一致";
                        logger.warn(message);
                        throw new IllegalArgumentException(message);
                    }
                    userId = user.getId();
                    if (account == null) {
                        account = user.getAccount();
                        accountId = user.getAccountId();
                    }
                }

                // 按userCode 从数据表里查到关联的user和account
                if (StringUtils.isNotBlank(userModel.getUserCode())) {
                    // With merging, several users sharing the code fail inside
                    // findUserByTenantIdAndUserCode. Without merging, any existing user with the
                    // code is a duplicate error.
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
                    // Runs only when no account was found above.
                    account = accountService.create(tenant, userModel.getPhone(), userModel.getEmail(), userModel.getUserCode(), userModel.getPassword(), userModel.getStatus(), userModel.getAccountType(), batchSync.isEnableSendMsg(), batchSync.isRandomPassword(), batchSync.isMergeAccount(), batchSync.isChangePasswordFlag(), null);
                    accountId = account.getAccountId();
                }

                boolean isNew = false;

                // 按accountId 从数据表里查到关联的user
                if (user == null && accountId > 0) {
                    List<User> users = userDao.findByTenantIdAndAccountId(tenantId, accountId);
                    user = users.stream().findFirst().orElse(null);
                }

                if (user == null && StringUtils.isNotBlank(userModel.getUserCode())) {
                    Optional<User> userOptional = userDao.findByTenantIdAndUserCode(tenantId, userModel.getUserCode());
                    if (userOptional.isPresent()) {
                        user = userOptional.get();
                    }
                }

                // 用户不为空 数据库已有user信息 先更新
                if (user != null) {
                    //清掉userCode的format
                    if (StringUtils.isBlank(userModel.getUserCode())) {
                        userModel.setUserCode(null);
                    } else {
                        validExistsByTenantIdAndUserCode(tenantId, user.getId(), userModel.getUserCode());
                    }
                    // "account" is excluded so the copy leaves the user's account association
                    // alone; the account id copied from the request is set back to the resolved one.
                    BeanUtils.copyProperties(userModel, user, Stream.of("account").toArray(String[]::new));
                    user.setAccountId(accountId);
                } else {
                    user = new User();
                    isNew = true;
                    BeanUtils.copyProperties(userModel, user, Stream.of("account").toArray(String[]::new));
                    user.setTenantId(tenantId);
                    user.setAccountId(accountId);
                }
                // Phone and email are taken from the request, overwriting the stored values even
                // with null.
                user.setUserPhone(userModel.getPhone());
                user.setUserEmailAddr(userModel.getEmail());
                if (userModel.getStatus() != null) {
                    user.setStatus(userModel.getStatus());
                    user.setActiveStatus(userModel.getStatus());
                }
                user = saveAndFlush(user);
                written = true;

                // 保存用户标签
                saveUserTags(user.getId(), userModel.getInvoiceType(), userModel.getPrintingEquipment(),userModel.getTicketOpeningTerminal(),userModel.getBusinessExtensionAttribute(), batchSync.isTagOverwrite());

                if (logger.isInfoEnabled()) {
                    logger.debug("user = " + JsonUtils.toJson(user));
                }

                //用户-组织关系数据对入 不关心是否存在
                Set<Long> orgIds = new HashSet<>();
                if (userModel.getOrgIds() != null || userModel.getOrgCodes() != null) {
                    if (!CollectionUtils.isEmpty(userModel.getOrgIds())) {
                        List<Long> filteredOrgIds = orgStructDao.findOrgIdsByTenantIdAndOrgIds(tenantId, userModel.getOrgIds());
                        orgIds.addAll(filteredOrgIds);
                    }
                    if (userModel.getOrgCodes() != null) {
                        Set<String> orgCodes = userModel.getOrgCodes();
                        List<OrgStruct> orgs = new ArrayList<>();
                        //orgCodes为空时,新增用户绑定所在租户所有根节点
                        if (CollectionUtils.isEmpty(orgCodes)) {
                            // An empty code list binds a new user to the tenant's root orgs, while
                            // an existing user gets no orgs from it.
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
                        Set<Long> roleIdSet = userModel.getRoleIds().stream().filter(roleId -> roleId != null && roleId > 0).collect(Collectors.toSet());
                        logger.info("roleIdSet = " + roleIdSet.stream().map(Object::toString).collect(Collectors.joining(",")));
                        List<Role> roles = roleDao.findAllById(roleIdSet);
                        roleIdSet = roles.stream().filter(role -> role.getTenantId().equals(tenantId) || PreRoleService.PER_TENANT_ID.equals(role.getTenantId())).map(Role::getId).collect(Collectors.toSet());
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
                        // Any count mismatch is warned about. Only strict mode fails, and then the
                        // whole batch (see the catch below).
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
                // Both binds are unbuffered, so their rows are saved before the result is built.
                bindOrgs(user, orgIds, null, batchSync.isOrgOverwrite(), batchSync.isStrict(), false);
                bindRoles(user, null, roleIds, null, null, null, batchSync.isRoleOverwrite(), batchSync.isStrict(), false);
                // The three tag fields are blanked on the entity before it is serialized with the
                // Info view into the result.
                user.setPrintingEquipment("");
                user.setTicketOpeningTerminal("");
                user.setBusinessExtensionAttribute("");
                result.setUserInfo(JsonUtils.toJson(user,View.Info.class));
            } catch (IllegalArgumentException e) {
                logger.error("用户同步失败", e);
                // In strict mode an entry that fails after its account and user are written fails
                // the batch, since only the batch's rollback undoes those writes.
                if (batchSync.isStrict() && written) {
                    throw e;
                }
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

    private String getAccountName(UserModel.Request.StandardCreate userModel) {
        // Email first, then phone, then user code; an empty string when all three are blank.
        if (StringUtils.isNotBlank(userModel.getEmail())) {
            return userModel.getEmail();
        } else if (StringUtils.isNotBlank(userModel.getPhone())) {
            return userModel.getPhone();
        } else if (StringUtils.isNotBlank(userModel.getUserCode())) {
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
        // Only enabled users of the account in the target tenant match, and any one of them is
        // taken. It is filled with dimension 0 and given the account's username, email and phone.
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
        // The current user's account links the two tenants. An enabled user of that account in the
        // target tenant is returned without fulfill.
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
     * @param tagValues
     * @param tagName
     */
    private void bindTag(User user, List<String> tagValues,String tagName) {
        Assert.notNull(user, "用戶不能為空");
        List<UserTag> userTags = userTagDao.findByUserId(user.getId());
        UserTag tag = null;
        for (UserTag userTag : userTags) {
            if (tagName.equals(userTag.getTagName())) {
                tag = userTag;
                break;
            }
        }
        if (tag == null) {
            tag = new UserTag();
            tag.setUserId(user.getId());
            tag.setTagName(tagName);
            String value = StringUtils.join(tagValues, ",");
            tag.setTagValue(value);
            userTagDao.saveAndFlush(tag);
            return;
        } else {
            if (StringUtils.isEmpty(tag.getTagValue())) {
                String value = StringUtils.join(tagValues, ",");
                tag.setTagValue(value);
                userTagDao.saveAndFlush(tag);
                return;
            } else {
                String[] existValueArray = StringUtils.split(tag.getTagValue(), ",");
                Set<String> unionValues = new HashSet<>(Arrays.asList(existValueArray));
                unionValues.addAll(tagValues);
                String newTagValue = StringUtils.join(unionValues, ",");
                tag.setTagValue(newTagValue);
                userTagDao.saveAndFlush(tag);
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
     * @param tagValues
     * @param tagName
     */
    private void unbindTag(User user, List<String> tagValues,String tagName) {
        Assert.notNull(user, "用戶不能為空");
        List<UserTag> userTags = userTagDao.findByUserId(user.getId());
        UserTag tag = null;
        for (UserTag userTag : userTags) {
            if (tagName.equals(userTag.getTagName())) {
                tag = userTag;
                break;
            }
        }
        if (tag == null) {
            tag = new UserTag();
            tag.setUserId(user.getId());
            tag.setTagName(tagName);
            tag.setTagValue("");
            userTagDao.saveAndFlush(tag);
            return;
        } else {
            if (StringUtils.isEmpty(tag.getTagValue())) {
                return;
            } else {
                String[] existValueArray = StringUtils.split(tag.getTagValue(), ",");
                List<String> keptValues = Arrays.stream(existValueArray).filter(item -> !tagValues.contains(item)).collect(Collectors.toList());
                String newTagValue = StringUtils.join(keptValues, ",");
                tag.setTagValue(newTagValue);
                userTagDao.saveAndFlush(tag);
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
        // Joda-Time reads a null instant as the current time, so a null last-update time gives
        // today, which is not yet 90 days past.
        final LocalDate pwdLastUpdateDate = new DateTime(pwdLastUpdateTime).toLocalDate();
        return pwdLastUpdateDate.plusDays(90).compareTo(LocalDate.now()) <= 0;
    }

    /**
     * 修改租户管理员
     */
    @Transactional(rollbackFor = Exception.class)
    public void changeTenantManager(String username, Long tenantId) {
        // The user is sought by the tenant-prefixed username first and then by the name as given,
        // and must belong to the tenant. If the user already holds role 1 nothing changes.
        // Otherwise the first holder's relation is deleted and a new one is saved for this user.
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
        if (!tenantId.equals(user.getTenantId())) {
            throw new IllegalArgumentException("该用户不属于租户(" + tenantId + ")");
        }

        // When no user holds role 1 in this tenant, the user is given it without replacing anyone.
        List<RoleUserRel> rels = roleUserRelDao.findByRoleIdAndTenantId(1L, tenantId);
        if (!CollectionUtils.isEmpty(rels)) {
            List<RoleUserRel> roleUserRels = rels.stream().filter(rel -> user.getId().equals(rel.getUserId()))
                    .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(roleUserRels)) {
                // 当前管理员，不做修改
                return;
            }
            RoleUserRel roleUserRel = rels.stream().findFirst().get();
            roleUserRelDao.delete(roleUserRel);
        }

        RoleUserRel saveObj = new RoleUserRel();
        saveObj.setUserId(user.getId());
        saveObj.setTenantId(tenantId);
        saveObj.setRoleId(1L);
        roleUserRelDao.saveAndFlush(saveObj);
    }

    public List<TenantManagerDto> findTenantManager(List<Long> tenantIds) {
        return userDao.findTenantManager(tenantIds);
    }

    // Returns the name unchanged for one tenant code (matched without regard to case), when
    // EnvProfile.isCrcProfile is set, and for emails and mobile numbers. Otherwise the tenant code
    // is prefixed unless the name already contains it. Example: code ab and name joe give abjoe,
    // while joe.ab stays as it is.
    public String getDomainAccountName(String username, String tenantCode) {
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
        if (!username.contains(tenantCode)) {
            username = tenantCode + username;
        }
        return username;
    }

    // Most user writes here go through this method. It saves and flushes, logging and rethrowing a
    // failure, then loads the account and tenant by the user's ids (either missing throws) and
    // publishes the user with both. Both are attached to the returned user unless already loaded.
    public User saveAndFlush(User user) {
        try {
            user = userDao.saveAndFlush(user);
        } catch (Exception e) {
            logger.warn(e.getMessage());
            throw e;
        }


        Long accountId = user.getAccountId();
        Long tenantId = user.getTenantId();
        Account account = accountDao.findById(user.getAccountId())
                .orElseThrow(() -> new IllegalArgumentException("无法找到该账号(" + accountId + ")"));
        Tenant tenant = tenantDao.findById(user.getTenantId())
                .orElseThrow(() -> new IllegalArgumentException("无法找到该租户(" + tenantId + ")"));
        userPubService.pub(user, account, tenant);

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
        UserTag userTag = tagList.get(0);
        return userTag.getTagValue();
    }

    // Per-thread holder of relation rows waiting to be inserted. bindUserRoles and bindUserOrgs
    // fill the two inserting sets, and the commit methods save them. The fields are
    // package-private, so the service reads and writes them directly.
    @Builder
    public static class CachedRoleOrgUserRels {
        Set<RoleUserRel> insertingRoleUserRels;
        Set<RoleUserRel> deletingRoleUserRels;
        Set<OrgUserRel> insertingOrgUserRels;
        Set<OrgUserRel> deletingOrgUserRels;
    }
}
