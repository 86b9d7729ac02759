/*
 * Manages tenants: paged and listed queries with optional manager, company-count and extension
 * details, export rows, creation and update, binding of companies and service packages, secrets
 * and revision history. Tenant creation runs create, then save, then extension storage. create
 * validates the extensions and forces overwrite off. save stores the tenant row, then builds a
 * GROUP root org, an optional COMPANY org under it and the first user with role id 1. When a
 * company is given it also binds packages, default roles and orgs to that user. Every write method
 * is transactional with rollback on any exception, so a failure at any step undoes the tenant row
 * too.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.TenantExtensionModel;
import com.calnelor.api.model.TenantModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.company.service.CompanyService;
import com.calnelor.business.tenant.dto.TenantExportDTO;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.CompanyServiceRelDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.ServicePackageDao;
import com.calnelor.dao.ServiceResourcesetRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.TenantSecretDao;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.company.CompanyDto;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.domain.tenant.TenantExtensionDto;
import com.calnelor.domain.tenant.TenantManagerDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.entity.Account;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantExtension;
import com.calnelor.entity.TenantSecret;
import com.calnelor.entity.User;
import com.calnelor.query.TenantQueryHelper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.OrgType;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.envers.domain.ComparedRevision;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.history.RevisionSort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Spring service bean whose fields are all final collaborators set once by the constructor, so it
 * holds no per-request state of its own.
 */
@Service
public class TenantService {
    private static final Logger logger = LoggerFactory.getLogger(TenantService.class);
    /**
     * Upper limit on how many extensions one create or update request may carry, enforced by
     * checkExtensions.
     */
    private static final int MAX_EXTNESION_COUNT = 10;
    /**
     * Upper limit on the character length of each extension key and each extension value.
     */
    private static final int MAX_EXTNESION_LENGTH = 64;

    private final TenantDao tenantDao;
    private final TenantSecretDao tenantSecretDao;

    private final UserService userService;
    private final OrgService orgService;

    private final WrapperOrgService wrapperOrgService;
    private final CompanyService companyService;
    private final CompanyServiceRelDao companyServiceRelDao;

    private final ServicePackageDao servicePackageDao;
    private final RoleDao roleDao;
    private final RoleService roleService;
    private final ServiceResourcesetRelDao serviceResourcesetRelDao;
    private final CompanyDao companyDao;
    private final OrgStructDao orgStructDao;
    private final TenantExtensionService tenantExtensionService;


    private final AccountDao accountDao;

    public TenantService(TenantDao tenantDao, TenantSecretDao tenantSecretDao, UserService userService,
                         OrgService orgService, WrapperOrgService wrapperOrgService, CompanyService companyService,
                         CompanyServiceRelDao companyServiceRelDao, ServicePackageDao servicePackageDao,
                         RoleDao roleDao, RoleService roleService, ServiceResourcesetRelDao serviceResourcesetRelDao,
                         CompanyDao companyDao, OrgStructDao orgStructDao, TenantExtensionService tenantExtensionService, AccountDao accountDao) {
        this.tenantDao = tenantDao;
        this.tenantSecretDao = tenantSecretDao;
        this.userService = userService;
        this.orgService = orgService;
        this.wrapperOrgService = wrapperOrgService;
        this.companyService = companyService;
        this.companyServiceRelDao = companyServiceRelDao;
        this.servicePackageDao = servicePackageDao;
        this.roleDao = roleDao;
        this.roleService = roleService;
        this.serviceResourcesetRelDao = serviceResourcesetRelDao;
        this.companyDao = companyDao;
        this.orgStructDao = orgStructDao;
        this.tenantExtensionService = tenantExtensionService;
        this.accountDao = accountDao;
    }

    /**
     * Runs the query's specification first, then enriches the loaded page in place only when
     * withExtendParams is non-blank. The tokens are comma-separated and matched
     * case-insensitively. For example "companyCount,EXTENSIONS" turns on both, while unknown
     * tokens are ignored. The split does not trim, so " extensions" with a leading space matches
     * nothing.
     */
    public Page<Tenant> page(TenantModel.Request.Query query, final Pageable pageable) {
        Specification<Tenant> specification = TenantQueryHelper.querySpecification(query);
        Page<Tenant> page = tenantDao.findAll(specification, pageable);
        if (StringUtils.isNotBlank(query.getWithExtendParams())) {
            String[] withExtendParams = StringUtils.split(query.getWithExtendParams(), ",");
            boolean enableCompanyCount = false;
            boolean enableExtensions = false;
            for (String withExtendParam : withExtendParams) {
                if ("companyCount".equalsIgnoreCase(withExtendParam)) {
                    enableCompanyCount = true;
                } else if ("extensions".equalsIgnoreCase(withExtendParam)) {
                    enableExtensions = true;
                }
            }
            // Managers for every tenant on the page come from one call, grouped by tenant id,
            // whenever withExtendParams is non-blank. They are only attached inside the loop
            // below, so a request with no recognised token loads them but returns none.
            List<TenantManagerDto> managerDtos = userService.findTenantManager(page.stream().map(tenant -> tenant.getTenantId()).collect(Collectors.toList()));
            Map<Long, List<TenantManagerDto>> managerMap = managerDtos.stream().collect(Collectors.groupingBy(TenantManagerDto::getTenantId));
            if (enableCompanyCount || enableExtensions) {
                for (Tenant tenant : page) {
                    if (!CollectionUtils.isEmpty(managerMap)) {
                        List<TenantManagerDto> managerDtoList = managerMap.get(tenant.getTenantId());
                        if (!CollectionUtils.isEmpty(managerDtoList)) {
                            // When a tenant has several managers, only the first in its group is
                            // kept.
                            tenant.setTenantManager(managerDtoList.stream().findFirst().orElse(null));
                        }
                    }
                    if (enableCompanyCount) {
                        // One count query per tenant, so a page of 20 tenants issues 20 extra
                        // queries when companyCount is requested.
                        int companyCount = orgStructDao.countCompaniesByTenantId(tenant.getTenantId());
                        tenant.setCompanyCount(companyCount);
                    }
                    if (enableExtensions) {
                        List<TenantExtension> extensions = this.tenantExtensionService.getListByTenantId(tenant.getTenantId());
                        if (!CollectionUtils.isEmpty(extensions)) {
                            // Null entries are dropped, and the field is only set when the tenant
                            // has at least one extension.
                            List<TenantExtensionDto> extensionDtos = extensions.stream().filter(Objects::nonNull).collect(Collectors.toList());
                            tenant.setExtensions(extensionDtos);
                        }
                    }
                }
            }
        }
        return page;
    }

    /**
     * Builds export rows in three stages. The first stage copies tenant properties, adds the
     * company count and turns the id into a string. The second looks up the admin through the
     * tenant's role-1 user relations. The third replaces a null or empty admin with "" and a null
     * count with 0, so every row has both values.
     */
    public List<TenantExportDTO> convert2ExportDto(List<Tenant> tenantList) {

        return tenantList.stream().map(t -> {
            int companyCount = orgStructDao.countCompaniesByTenantId(t.getTenantId());
            TenantExportDTO dto = new TenantExportDTO();
            BeanUtils.copyProperties(t, dto);
            // Multiplying by 1L widens the int count to long, matching the DTO's field type.
            dto.setCompanyCount(companyCount * 1L);
            dto.setTenantId(t.getTenantId().toString());
            return dto;
        }).map(t -> {
            UserModel.Request.Query userQuery = new UserModel.Request.Query();
            userQuery.setTenantId(Long.valueOf(t.getTenantId()));
            // Role id 1 is the same role that save gives the first user of a new tenant, so this
            // finds that tenant's admin users.
            List<RoleUserRel> userRelList = roleService.listRoleUserRel(Long.valueOf(t.getTenantId()), 1L, null);
            if (userRelList != null && userRelList.size() > 0) {
                // When several users hold role 1, the last relation in the returned list decides
                // the admin.
                User user = userService.findById(userRelList.get(userRelList.size() - 1).getUserId());
                try {
                    Account account = user.getAccount();
                    // Admin is only filled when the account has a create time; the email is used
                    // first and the telephone number only when the email is empty.
                    if (account != null && account.getCreateTime() != null) {
                        t.setAdmin(account.getEmail());
                        if (StringUtils.isEmpty(t.getAdmin())) {
                            t.setAdmin(account.getTelPhone());
                        }
                    }
                } catch (Exception e) {
                    logger.error("notfound account", e);
                    t.setAdmin("");
                }
            }
            return t;
        }).map(t -> {
            if (StringUtils.isEmpty(t.getAdmin())) {
                t.setAdmin("");
            }
            if (t.getCompanyCount() == null) {
                t.setCompanyCount(0L);
            }
            return t;
        }).collect(Collectors.toList());
    }

    /**
     * Plain paged query with a caller-built specification; unlike the query-model overload it adds
     * no manager, count or extension data.
     */
    public Page<Tenant> page(Specification<Tenant> specification, final Pageable pageable) {
        return tenantDao.findAll(specification, pageable);
    }

    public List<Tenant> list(TenantModel.Request.Query query, Sort sort) {
        Specification<Tenant> specification = TenantQueryHelper.querySpecification(query);
        return tenantDao.findAll(specification, sort);
    }

    public List<Tenant> list(Specification<Tenant> specification, Sort sort) {
        return tenantDao.findAll(specification, sort);
    }

    /**
     * Uses queryOneSpecification, a different builder from the one used by page and list.
     */
    public Optional<Tenant> findOne(TenantModel.Request.Query query) {
        Specification<Tenant> specification = TenantQueryHelper.queryOneSpecification(query);
        return tenantDao.findOne(specification);
    }

    /**
     * Creates a tenant and everything save builds for it, then stores the request's extensions
     * against the new tenant id. The extensions are returned as response objects.
     */
    @Transactional(
            rollbackFor = Exception.class
    )
    public <T extends TenantDto,
            O extends OrgDto<O>,
            C extends CompanyDto<O>,
            U extends UserDto<O, R, A>,
            R extends RoleDto,
            A extends AccountDto
            > TenantModel.Response.CreateResult<T, O, C, U, R, A> create(TenantModel.Request.Create model) {

        this.checkExtensions(model.getExtensions());

        TenantModel.Response.CreateResult<T, O, C, U, R, A> createResult = new TenantModel.Response.CreateResult<>();
        // Overwrite must be false before batchSave reads it below, so extensions of a newly
        // created tenant are always stored with overwrite off.
        model.setOverwrite(false);
        this.save(model, createResult);

        // save sets the tenant on any non-null result before returning, so after a normal return
        // this branch always runs.
        if (createResult.getTenant() != null) {
            Set<TenantExtension> extensions = this.tenantExtensionService.batchSave(createResult.getTenant().getTenantId(), model.getExtensions(), model.isOverwrite());
            List<TenantExtensionModel.Response> responses = this.getExtensions(extensions);
            createResult.setExtensions(responses);
        }
        return createResult;
    }

    /**
     * Null or empty input passes. The checks run in order: count first, then blank fields, then
     * lengths. With 11 entries the count check throws before any field is inspected.
     */
    private void checkExtensions(List<TenantModel.Request.Extension> extensions) {
        if (CollectionUtils.isEmpty(extensions)) {
            return;
        }
        if (extensions.size() > MAX_EXTNESION_COUNT) {
            throw new IllegalArgumentException("扩展标签个数不能超过【" + MAX_EXTNESION_COUNT + "】");
        }
        boolean checkResult = extensions.stream().anyMatch(p -> StringUtils.isBlank(p.getExtensionKey()) || StringUtils.isBlank(p.getExtensionValue()));
        if (checkResult) {
            throw new IllegalArgumentException("扩展标签字段不能为空");
        }
        // Keys and values cannot be null here because the blank check above would already have
        // thrown.
        checkResult = extensions.stream().anyMatch(p -> p.getExtensionKey().length() > MAX_EXTNESION_LENGTH || p.getExtensionValue().length() > MAX_EXTNESION_LENGTH);
        if (checkResult) {
            throw new IllegalArgumentException("扩展标签最大长度不能超过【" + MAX_EXTNESION_LENGTH + "】");
        }
    }

    /**
     * Validates extensions, saves the tenant without a result object and then stores extensions
     * with overwrite on. The returned entity's extensions are only replaced when batchSave returns
     * a non-empty set.
     */
    @Transactional(
            rollbackFor = Exception.class
    )
    public Tenant update(final long tenantId, TenantModel.Request.Save model) {
        checkExtensions(model.getExtensions());

        // The id argument replaces any id in the body. If no tenant has that id, save clears it
        // and inserts a new tenant instead of failing.
        model.setTenantId(tenantId);
        final Tenant result = this.save(model, null);
        Set<TenantExtension> extensions = this.tenantExtensionService.batchSave(tenantId, model.getExtensions(), true);
        if (!CollectionUtils.isEmpty(extensions)) {
            result.setExtensions(new ArrayList<>(extensions));
        }
        return result;
    }

    /**
     * Returns null rather than an empty list for no extensions, so create leaves the result's
     * extensions null in that case.
     */
    private List<TenantExtensionModel.Response> getExtensions(Collection<TenantExtension> extensions) {
        if (CollectionUtils.isEmpty(extensions)) {
            return null;
        }
        return extensions.stream().map(p -> {
            TenantExtensionModel.Response response = new TenantExtensionModel.Response();
            response.setExtensionKey(p.getExtensionKey());
            response.setExtensionValue(p.getExtensionValue());
            response.setTenantId(p.getTenantId());
            return response;
        }).collect(Collectors.toList());
    }

    /**
     * Creation-only steps run only when the model is a Create request, decided by its runtime
     * type. A positive id that matches a stored tenant updates that row; any other id is cleared
     * so a new row is inserted. createResult may be null, in which case only the entity is
     * returned.
     */
    @Transactional(
            rollbackFor = Exception.class
    )
    public <
            S extends TenantModel.Request.Save,
            T extends TenantDto,
            O extends OrgDto<O>,
            C extends CompanyDto<O>,
            U extends UserDto<O, R, A>,
            R extends RoleDto,
            A extends AccountDto
            > Tenant save(S model, TenantModel.Response.CreateResult<T, O, C, U, R, A> createResult) {
        boolean isNew = model instanceof TenantModel.Request.Create;

        Tenant tenantEntity;
        if (model.getTenantId() != null && model.getTenantId() > 0) {
            final Optional<Tenant> tenantOptional = tenantDao.findById(model.getTenantId());
            if (tenantOptional.isPresent()) {
                tenantEntity = tenantOptional.get();
            } else {
                tenantEntity = new Tenant();
                model.setTenantId(null);
            }
        } else {
            tenantEntity = new Tenant();
            model.setTenantId(null);
        }
        // Blank name and code are turned into null before copying, so whitespace-only values are
        // never copied as text.
        if (StringUtils.isBlank(model.getTenantName())) {
            model.setTenantName(null);
        }
        if (StringUtils.isBlank(model.getTenantCode())) {
            model.setTenantCode(null);
        }

        // Extensions are excluded from the property copy because they are stored separately
        // through TenantExtensionService.
        BeanUtils.copyProperties(model, tenantEntity, Stream.of("extensions").toArray(String[]::new));
        // saveAndFlush gives the new row its generated id, which every org, user and package step
        // below needs.
        tenantEntity = tenantDao.saveAndFlush(tenantEntity);
        if (isNew) {
            final TenantModel.Request.Create tenantCreate = (TenantModel.Request.Create) model;
            UserModel.Request.Create userSave = tenantCreate.getUser();
            // Without a user in the request no root org, company org or user is created, even for
            // a new tenant.
            if (userSave != null) {
                userSave.setIsOverwrite(false);
                userSave.setIsMergeAccount(true);
                userSave.setIsStrict(false);
                // Role id 1 is added to every first user; convert2ExportDto later treats holders
                // of this role as the tenant admin.
                userSave.addRoleId(1L);
                OrgModel.Request.Save rootOrgSave = new OrgModel.Request.Save();
                rootOrgSave.setOrgName(tenantEntity.getTenantName());
                rootOrgSave.setOrgCode(tenantEntity.getTenantCode());
                rootOrgSave.setOrgType(OrgType.GROUP);
                rootOrgSave.setStatus(1);
                // The root org is a GROUP named and coded after the tenant, with status 1.
                OrgService.OrgSaveOutput rootOrgSaveOutput = orgService.update(tenantEntity.getTenantId(), rootOrgSave, false);
                Set<O> orgs = new HashSet<>();
                OrgStruct rootOrg = rootOrgSaveOutput.findFirst();
                ((Set) orgs).add(rootOrg);
                OrgService.OrgSaveOutput orgSaveOutput = null;
                OrgStruct orgStruct;
                CompanyModel.Request.Save companySave = tenantCreate.getCompany();
                // With a company, a COMPANY org under the root is saved together with the company,
                // and the user is attached there. Without one, the user is attached to the root
                // org.
                if (companySave != null) {
                    companySave.setHostTenantId(tenantEntity.getTenantId());
                    OrgModel.Request.Save orgSave = new OrgModel.Request.Save();
                    orgSave.setCompany(companySave);
                    orgSave.setOrgId(companySave.getOrgId());
                    orgSave.setOrgName(companySave.getCompanyName());
                    orgSave.setOrgCode(companySave.getCompanyCode());
                    orgSave.setOrgType(OrgType.COMPANY);
                    orgSave.setParentId(rootOrg.getOrgId());
                    orgSave.setStatus(1);
                    orgSaveOutput = wrapperOrgService.save(tenantEntity.getTenantId(), rootOrg.getOrgId(), rootOrg, orgSave, false);
                    orgStruct = orgSaveOutput.findFirst();
                } else {
                    orgStruct = rootOrgSaveOutput.findFirst();
                }
                Company company = orgStruct.getCompany();
                // The company is reloaded from its table when the org points to a positive company
                // id but carries no company or one without a tax number. A missing row throws,
                // rolling back the whole create.
                if (orgStruct.getCompanyId() != null
                        && orgStruct.getCompanyId() > 0
                        && (company == null || company.getTaxNum() == null)) {
                    company = companyDao.findById(orgStruct.getCompanyId()).orElse(null);
                    if (company == null) {
                        String message = "存在脏数据, org(" + orgStruct.getOrgId() + "), companyId(" + orgStruct.getCompanyId() + ")";
                        logger.warn(message);
                        throw new IllegalArgumentException(message);
                    }
                }
                UserModel.Request.SaveUserOutput<U, O, R, A> saveUserOutput = userService.save(
                        tenantEntity.getTenantId(),
                        orgStruct,
                        userSave,
                        userSave.isRoleOverwrite(),
                        userSave.isOrgOverwrite(),
                        userSave.isTagOverwrite(),
                        userSave.isAppOverwrite(),
                        userSave.isMergeAccount(),
                        userSave.isStrict()
                );
                UserModel.Request.SaveUserContext<U, O, R, A> saveUserContext = null;
                // Only the first entry of the user result map is used, both for the result and for
                // the binding steps below.
                if (!saveUserOutput.getUserResultMap().isEmpty()) {
                    Optional<UserModel.Request.SaveUserContext<U, O, R, A>> saveUserResultOptional = saveUserOutput.getUserResultMap().values().stream().findFirst();
                    if (saveUserResultOptional.isPresent()) {
                        saveUserContext = saveUserResultOptional.get();
                        if (createResult != null) {
                            createResult.setUser(saveUserContext.getUser());
                            createResult.setAccount(saveUserContext.getAccount());
                        }
                    }
                }
                // With a company org the result lists both the root and the company org and
                // carries the company. Without one, it lists just the org the user was attached
                // to.
                if (createResult != null && orgSaveOutput != null) {
                    OrgStruct org = orgSaveOutput.findFirst();
                    if (org != null) {
                        ((Set) orgs).add(org);
                        createResult.setOrgs(orgs);
                    }
                    if (company != null) {
                        createResult.setCompany((C) company);
                    }
                } else if (createResult != null && orgStruct != null) {
                    createResult.setOrgs(Stream.of(orgStruct).collect(Collectors.toSet()));
                }
                // Package, role and org binding only run when a company was given, since packages
                // are tied to the new company's id.
                if (companySave != null) {
                    if (!CollectionUtils.isEmpty(tenantCreate.getPackageIds())) {
                        logger.info("tenantCreate.packageIds = " + tenantCreate.getPackageIds().stream().map(Object::toString).collect(Collectors.joining(",")));
                        long tenantId = tenantEntity.getTenantId();
                        long companyId = orgSaveOutput.findFirstCompanyId();
                        // This must run before bindRoles below, because the default roles it
                        // creates are added to saveUserContext and only then bound to the user.
                        this.bindServicePackages(tenantId, companyId, tenantCreate.getPackageIds(), tenantCreate.isDefaultRole(), saveUserContext);
                    }
                    if (saveUserContext != null) {
                        if (!saveUserContext.getRoleIds().isEmpty()) {
                            userService.bindRoles(saveUserContext.getUser(), null, saveUserContext.getRoleIds(), null, null, null, userSave.isRoleOverwrite(), userSave.isStrict(), false);
                        }
                        if (rootOrg != null) {
                            // The root org is added to the user's org ids, so with a company the
                            // user ends up bound to both the company org and the root.
                            saveUserContext.addOrgId(rootOrg.getOrgId());
                        }
                        if (!saveUserContext.getOrgIds().isEmpty()) {
                            userService.bindOrgs(saveUserContext.getUser(), saveUserContext.getOrgIds(), saveUserContext.getUser().getModules(), userSave.isOrgOverwrite(), userSave.isStrict(), false);
                        }
                    }
                }
            }
        }
        // The tenant is set last, after all org and user steps have succeeded.
        if (createResult != null) {
            createResult.setTenant(tenantEntity);
        }
        return tenantEntity;
    }

    public Tenant findById(Long tenantId) {
        // Missing ids surface as IllegalArgumentException rather than an empty result.
        return this.tenantDao.findById(tenantId).orElseThrow(() -> new IllegalArgumentException("未找到租户(id:" + tenantId + ")"));
    }

    /**
     * 租户新增服务包换换功能
     */
    @Transactional(
            rollbackFor = Exception.class
    )
    public <U extends UserDto<O, R, A>,
            O extends OrgDto<O>,
            R extends RoleDto,
            A extends AccountDto> void bindServicePackages(long tenantId, long companyId, Collection<Long> packageIds, boolean isDefaultRole, UserModel.Request.SaveUserContext<U, O, R, A> saveUserContext) {
        // Ids with no stored package are skipped silently by findAllById, and when none are found
        // nothing is written. For each found package a status-1 company-package relation is built.
        // When isDefaultRole is set, a role named after the package is also created and bound to
        // that package's resource sets.
        logger.info("tenantId = {}, companyId = {}, isDefaultRole = {}", tenantId, companyId, isDefaultRole);
        if (!CollectionUtils.isEmpty(packageIds)) {
            final Iterable<ServicePackage> packages = servicePackageDao.findAllById(packageIds);
            if (packages.iterator().hasNext()) {
                logger.info("packages is not empty");
                List<CompanyServiceRel> companyPackages = new ArrayList<>();
                List<Long> roleIds = new ArrayList<>();
                for (ServicePackage servicePackage : packages) {
                    CompanyServiceRel companyServiceRel = new CompanyServiceRel();
                    companyServiceRel.setTenantId(tenantId);
                    companyServiceRel.setCompanyId(companyId);
                    companyServiceRel.setServicePackageId(servicePackage.getServicePackageId());
                    companyServiceRel.setStatus(1);
                    companyServiceRel.setOperateReason("一站式入驻");
                    companyServiceRel.setRemarks("一站式入驻");
                    companyPackages.add(companyServiceRel);

                    if (isDefaultRole) {
                        // 绑定角色
                        Role role = new Role();
                        // A random UUID gives each generated role a distinct code, so two packages
                        // with the same name still yield separate roles.
                        role.setCode(io.geewit.utils.uuid.UUID.randomUUID().toString());
                        role.setName(servicePackage.getServicePackageName());
                        role.setRoleDesc(servicePackage.getServicePackageDesc());
                        role.setStatus(1);
                        role.setTenantId(tenantId);
                        // Flushing returns the role with its id, which roleIds and
                        // bindResourceSets both need.
                        role = roleDao.saveAndFlush(role);
                        roleIds.add(role.getId());
                        //绑定资源
                        List<Long> resourcesetIds = serviceResourcesetRelDao.findResourcesetIdByServicePackageId(servicePackage.getServicePackageId());
                        RoleModel.Request.BindResourceSets bindResourceSets = new RoleModel.Request.BindResourceSets();
                        // Overwrite is off, so any resource sets the new role already has are
                        // kept.
                        bindResourceSets.setOverwrite(false);
                        bindResourceSets.setResourcesetIds(resourcesetIds);
                        roleService.bindResourceSets(role, bindResourceSets);
                    }
                }
                // The new role ids are only handed to the user context here; binding them to the
                // user is left to the caller, as save does right after.
                if (saveUserContext != null) {
                    if (!CollectionUtils.isEmpty(roleIds)) {
                        saveUserContext.addRoleIds(roleIds);
                    }
                }
                // All relations are written in one batch after the loop, so an exception while
                // creating a role leaves none of them stored.
                companyServiceRelDao.saveAllAndFlush(companyPackages);
            }
        }
    }

    /**
     * 租户绑定公司
     */
    @Transactional(
            rollbackFor = Exception.class
    )
    public boolean bindCompanies(final long tenantId, final List<Long> companyIds) {
        // Rejects an empty id list or an unknown tenant before binding anything. Each company is
        // then bound inside this method's transaction, so one missing company rolls back the
        // bindings already made.
        logger.info("tenantId = {}, companyIds = {}", tenantId, companyIds);

        if (CollectionUtils.isEmpty(companyIds)) {
            throw new IllegalArgumentException("公司id集合不能为空");
        }
        if (!tenantDao.existsById(tenantId)) {
            throw new IllegalArgumentException("不合法的租户id");
        }

        for (Long companyId : companyIds) {
            bindCompany(tenantId, companyId);
        }
        return true;
    }

    @Transactional(
            rollbackFor = Exception.class
    )
    public boolean bindCompany(long tenantId, long companyId) {
        logger.info("tenantId = {}, companyId = {}", tenantId, companyId);
        final Optional<Company> companyOptional = companyDao.findById(companyId);
        if (!companyOptional.isPresent()) {
            throw new IllegalArgumentException("未找到对应的公司, companyId = " + companyId);
        }
        final Company company = companyOptional.get();
        final List<OrgStruct> companyOrgs = orgService.findByTenantIdAndCompanyId(tenantId, companyId);
        if (companyOrgs.isEmpty()) {
            final OrgStruct orgStruct = new OrgStruct();
            orgStruct.setTenantId(tenantId);
            orgStruct.setCompanyId(companyId);
            orgStruct.setOrgName(company.getCompanyName());
            orgStruct.setOrgDesc(company.getCompanyName());
            orgStruct.setOrgCode(company.getCompanyCode());
            orgStruct.setOrgType(OrgType.COMPANY);
            final List<OrgStruct> roots = orgService.findAllRoots(tenantId, Sort.unsorted());
            if (roots == null || roots.isEmpty()) {
                throw new IllegalArgumentException("未找到对应租户下的根组织, tenantId = " + tenantId);
            }
            // Uses the first root with a non-null id. If all roots have null ids, get() throws
            // NoSuchElementException.
            final Long parentId = roots
                    .stream()
                    .map(OrgStruct::getOrgId)
                    .filter(Objects::nonNull)
                    .findFirst()
                    .get();
            logger.info("新绑定的租户在parentId:{}下", parentId);
            orgStruct.setParentId(parentId);
            orgStruct.setStatus(1);
            orgService.saveOrgStructEntity(orgStruct);
        }
        // get() throws NoSuchElementException when the tenant does not exist; bindCompanies checks
        // this before calling.
        final Tenant tenant = tenantDao.findById(tenantId).get();
        companyService.saveTenantCompany(tenant, company);
        return true;
    }

    @Deprecated
    public void fxCompanies(long tenantId) {
        final List<Company> companies = orgStructDao.findCompaniesByTenantId(tenantId);
        final Tenant tenant = tenantDao.findById(tenantId).get();
        for (Company company : companies) {
            companyService.saveTenantCompany(tenant, company);
        }
    }

    /**
     * 根据租户code查询租户id
     */
    public Long findTenantByCode(String tenantCode) {
        return tenantDao.findTenantIdByTenantCode(tenantCode);
    }

    public String findSecretByTenantId(long tenantId) {
        return tenantSecretDao.findSecretByTenantId(tenantId);
    }

    /**
     * Unlike findOne, this uses querySpecification. It throws when no tenant matches the code.
     */
    public Tenant findByCode(String tenantCode) {
        TenantModel.Request.Query query = new TenantModel.Request.Query();
        query.setTenantCode(tenantCode);
        Specification<Tenant> specification = TenantQueryHelper.querySpecification(query);
        Optional<Tenant> optionalTenant = tenantDao.findOne(specification);
        return optionalTenant.orElseThrow(() -> new IllegalArgumentException("不合法的租户code"));
    }

    /**
     * Lists the tenants linked to the account of the user in UserInfoHolder, not only the current
     * tenant.
     */
    public List<Tenant> currentTenants() {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long accountId = authorizedUser.getAccountId();
        return this.tenantDao.listTenantByAccountId(accountId);
    }

    /**
     * Builds an unsaved Tenant from the current user's id, code and name, plus the first manager
     * found, without loading the tenant row.
     */
    public Tenant currentTenantInfo() {
        final IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        List<Long> tenantIds = new ArrayList<>();
        tenantIds.add(authorizedUser.getTenantId());
        List<TenantManagerDto> managerDtos = userService.findTenantManager(tenantIds);
        Tenant tenant = new Tenant();
        tenant.setTenantId(authorizedUser.getTenantId());
        tenant.setTenantCode(authorizedUser.getTenantCode());
        tenant.setTenantName(authorizedUser.getTenantName());
        if (!CollectionUtils.isEmpty(managerDtos)) {
            tenant.setTenantManager(managerDtos.get(0));
        }
        return tenant;
    }

    /**
     * Requires exactly one match: none and several both throw IllegalArgumentException, and only
     * the no-match case is logged.
     */
    public Tenant findByTenantCodeOrTenantName(String tenantCode, String tenantName) {
        List<Tenant> tenants = findAllByTenantCodeOrTenantName(tenantCode, tenantName);
        if (CollectionUtils.isEmpty(tenants)) {
            String message = "查询租户(tenantCode:" + tenantCode + ",tenantName:" + tenantName + ")不存在";
            logger.warn(message);
            throw new IllegalArgumentException(message);
        } else if (tenants.size() > 1) {
            throw new IllegalArgumentException("查询到多个租户！");
        }
        return tenants.get(0);
    }

    /**
     * Empty arguments leave their criterion unset, so a call with only a code filters by code
     * alone.
     */
    private List<Tenant> findAllByTenantCodeOrTenantName(String tenantCode, String tenantName) {
        TenantModel.Request.Query query = new TenantModel.Request.Query();
        if (StringUtils.isNotEmpty(tenantCode)) {
            query.setTenantCode(tenantCode);
        }
        if (StringUtils.isNotEmpty(tenantName)) {
            query.setTenantName(tenantName);
        }
        Specification<Tenant> specification = TenantQueryHelper.queryOneSpecification(query);
        return tenantDao.findAll(specification, Sort.unsorted());
    }

    public List<Tenant> findAllById(List<Long> ids) {
        return this.tenantDao.findAllById(ids);
    }

    /**
     * Duplicate tenant ids keep the later secret because of the merge function. The map is
     * presized to the row count.
     */
    public Map<Long, String> allTenantSecrets() {
        List<TenantSecret> tenantSecrets = tenantSecretDao.findAll();
        return tenantSecrets.stream()
                .collect(Collectors.toMap(
                        TenantSecret::getTenantId,
                        TenantSecret::getSecret,
                        (a, b) -> b,
                        () -> new HashMap<>(tenantSecrets.size())
                ));
    }

    public Page<ComparedRevision<Tenant, String>> findTenantHistories(long tenantId, Pageable pageable) {
        // Revision-descending order is appended after the caller's sort, so within equal caller
        // keys the newest revisions come first.
        pageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), pageable.getSort().and(RevisionSort.desc()));
        return tenantDao.findComparedRevisions(tenantId, pageable);
    }
}
