package com.calnelor.business.tenant.service;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.account.service.AccountService;
import com.calnelor.business.resource.service.ResourceService;
import com.calnelor.business.resource.service.ServicePackageService;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.dao.UserTagDao;
import com.calnelor.domain.user.view.ExtraInfo;
import com.calnelor.entity.Account;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.entity.UserTag;
import com.calnelor.tenant.security.core.domain.OrgType;
import com.calnelor.utils.OrgUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;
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
import lombok.Builder;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import static io.geewit.core.utils.enums.BinaryUtils.hasAny;
import static io.geewit.core.utils.enums.BinaryUtils.is;

@Service
@CacheConfig(cacheNames = {"AuthorizedUser", "User"})
public class UserService implements DisposableBean {
    private static final Logger logger = LoggerFactory.getLogger(UserService.class);
    private final AccountDao accountDao;
    private final OrgService orgService;
    private final RoleService roleService;
    private final UserDao userDao;
    private final UserTagDao userTagDao;
    private final OrgStructDao orgStructDao;
    private final OrgUserRelDao orgUserRelDao;
    private final RoleUserRelDao roleUserRelDao;
    private final TenantDao tenantDao;
    private final AccountService accountService;
    private final ServicePackageService packageService;
    private final ResourceService resourceService;

    public User findByTenantCodeAndUsername(String tenantCode, String username, int extraInfoDimension) {
        Long tenantId = tenantDao.findTenantIdByTenantCode(tenantCode);
        if (tenantId == null) {
            final String message = "未找到租户实体(" + tenantCode + ")";
            throw new IllegalArgumentException(message);
        }
        // All accounts for the username are collected. The user query then matches any of their
        // ids within the tenant.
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
        // fillAccount runs before fulfill. When the matching account was in the fetched list with
        // a create time, fulfill does not read it again.
        User user = findOneValidUser(users);
        fillAccount(user, accounts);
        fulfill(user, extraInfoDimension);
        setUserTags(user);
        return user;
    }

    // Copies username, email and mobile from the account whose id equals the user's account id.
    // Does nothing when there is no user, no account id, or no accounts. Also does nothing when an
    // account with a create time is already attached.
    private void fillAccount(User user, Collection<Account> accounts) {
        if (user == null
                || user.getAccountId() == null
                || accounts == null || accounts.isEmpty()) {
            return;
        }
        if (user.getAccount() != null && user.getAccount().getCreateTime() != null) {
            return;
        }
        // Accounts that are null, or whose id differs, are skipped. The first match wins.
        Account account = accounts.stream().filter(Objects::nonNull)
                .filter(a -> user.getAccountId().equals(a.getAccountId()))
                .findFirst().orElse(null);
        user.setAccount(account);
        // 同步属性
        user.setUsername(account.getUsername());
        user.setEmail(account.getEmail());
        user.setMobile(account.getTelPhone());
    }

    // Loads the account and tenant, then adds extras selected by extraInfoDimension, read as a bit
    // mask of ExtraInfo flags. If it is null, only the account and tenant are set. Zero or
    // negative also loads roles. Positive values add the flagged extras.
    private User fulfill(User user, Integer extraInfoDimension) {
        // A missing account, or one without a create time, is treated as not loaded and is read by
        // id. An id with no row fails with IllegalArgumentException.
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

        // The tenant is read only for a positive tenant id when it is absent or has no create
        // time. Name and code are overwritten together when either one is blank.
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
        if (extraInfoDimension == null) {
            return user;
        }
        // Roles already set on the user are kept as they are. Otherwise they are read by user id
        // before the dimension is checked, so a non-positive dimension still returns roles.
        if (user.getRoles() == null) {
            Set<Role> roles = new HashSet<>(roleService.listByUserId(user.getId()));
            user.setRoles(roles);
        } else {
            user.getRoles();
        }
        if (extraInfoDimension <= 0) {
            return user;
        }

        if (is(ExtraInfo.relatedCompanies, extraInfoDimension)) {
            // 设置拥有的企业
            List<OrgStruct> relatedCompanyOrgs = orgStructDao.findRelatedCompaniesByUserId(user.getId());
            user.setRelatedCompanies(relatedCompanyOrgs.stream().collect(Collectors.toSet()));
        }
        // Current orgs are fetched once, limited to the listed attributes, whenever any flag that
        // depends on them is set.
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

            // Each current org is added here too, so the company checks below also see the user's
            // own orgs, not only their ancestors.
            Set<OrgStruct> parentOrgs = new HashSet<>();
            if (hasAny(Stream.of(ExtraInfo.resources, ExtraInfo.packages, ExtraInfo.parentOrgs,
                    ExtraInfo.parentCompanies, ExtraInfo.companies, ExtraInfo.resourceDetail).collect(Collectors.toList()), extraInfoDimension)) {
                // 获取上级机构ids
                Set<Long> parentOrgIds = new HashSet<>();
                for (OrgStruct currentOrg : currentOrgs) {
                    parentOrgs.add(currentOrg);
                    Set<Long> currentParentOrgIds = OrgUtils.findOrgIdInParentIds(currentOrg.getParentIds());
                    parentOrgIds.addAll(currentParentOrgIds);
                }

                // Ancestor ids that are themselves current orgs are removed, because those orgs
                // are already in parentOrgs.
                parentOrgIds = parentOrgIds.stream().filter(Objects::nonNull)
                        .filter(orgId -> currentOrgs.stream().map(OrgStruct::getOrgId).noneMatch(orgId::equals))
                        .collect(Collectors.toSet());
                if (!parentOrgIds.isEmpty()) {
                    Set<Long> orgIds = new HashSet<>();
                    // Any ancestor not yet held is loaded one by one with the "Org.graph" entity
                    // graph. Its id is also collected for one attribute-limited query after the
                    // loop.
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
                // The parent-org set, current orgs included, is exposed when either parentOrgs or
                // parentCompanies is requested.
                if(hasAny(Stream.of(ExtraInfo.parentOrgs, ExtraInfo.parentCompanies).collect(Collectors.toList()), extraInfoDimension)) {
                    user.setParentOrgs(parentOrgs);
                }
                // companies is filtered from current orgs only, not from ancestors.
                if (!CollectionUtils.isEmpty(currentOrgs) && is(ExtraInfo.companies, extraInfoDimension)) {
                    Set<OrgStruct> companies = currentOrgs.stream().filter(org -> OrgType.COMPANY.equals(org.getOrgType()))
                            .collect(Collectors.toSet());
                    user.setCompanies(companies);
                }
            }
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
                // Role resources are exposed only with resourceDetail, though they are also used
                // for resource codes.
                if (is(ExtraInfo.resourceDetail, extraInfoDimension)) {
                    user.setRoleResources(roleResources);
                }

                Set<ServicePackage> packages = new HashSet<>();
                Set<Resource> packageResources = new HashSet<>();
                // Companies are taken from parentOrgs, which holds current orgs plus ancestors. If
                // the user sits under no company, no packages or package resources are loaded.
                Set<OrgStruct> parentCompanies = parentOrgs.stream().filter(org -> OrgType.COMPANY.equals(org.getOrgType())).collect(Collectors.toSet());
                if (!parentCompanies.isEmpty()) {
                    // 从上级机构ids中获取对应的Resources
                    Map<Long, List<ServicePackage>> companyPackagesMap = packageService.listByTenantId(user.getTenantId());
                    Set<Long> packageIds = new HashSet<>();
                    for (OrgStruct company : parentCompanies) {
                        // This writes the user's tenant id onto the org entities held in
                        // parentOrgs.
                        company.setTenantId(user.getTenantId());
                        // Only a positive company id is looked up in the tenant's package map.
                        // Companies with no packages add nothing.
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
                // packages and packageResources are set to empty sets when the user has no company
                // with packages.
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
                    for (Resource roleResource : roleResources) {
                        // A role resource flagged as a service-package resource counts only when
                        // one of the user's company packages also grants it. Resources with a
                        // blank code or a null app id are always dropped.
                        if ((roleResource.getIsServicePackage() && !CollectionUtils.contains(packageResources.iterator(), roleResource))
                          || !StringUtils.isNotBlank(roleResource.getResourceCode())
                          || roleResource.getAppId() == null) {
                            continue;
                        }
                        resourceCodes.add(roleResource.getResourceCode());
                        if (is(ExtraInfo.resourceDetail, extraInfoDimension)) {
                            // Codes are grouped per app id: role resources (app 7, "a"), (app 7,
                            // "b") and (app 9, "a") give {7: [a, b], 9: [a]}.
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

    // Copies known tag values onto the user. Tags with a null or unknown name are ignored. If a
    // name repeats, the last tag read wins.
    private void setUserTags(User user) {
        List<UserTag> userTags = userTagDao.findByUserId(user.getId());
        for (UserTag userTag : userTags) {
            // Each tag's back-reference to its user is cleared.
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

    // Sets the user's active roles of type 2 that are bound to the given org. Returns early for a
    // null or zero org id, or when the user has no roles.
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
        // Only tenant-scoped roles of type 2 with a positive id are used as candidate ids.
        Set<Long> roleIds = allRoles.stream().filter(role -> role.getTenantId() != null
                && role.getTenantId() > 0L
                && role.getType() != null
                && role.getType() == 2)
                .map(Role::getId)
                .filter(id -> id != null && id > 0L)
                .collect(Collectors.toSet());
        RoleModel.Request.Query query = new RoleModel.Request.Query();
        query.setOrgIds(filterOrgIds);
        query.setIds(roleIds);
        query.setUserId(user.getId());
        query.setType(2);
        query.setTenantId(user.getTenantId());
        // A new query has no status, so status 1 is applied.
        if (query.getStatus() == null) {
            query.setStatus(1);
        }

        List<Role> filteredRoles = roleService.list(query, Sort.unsorted());
        Set<Role> orgRoles = filteredRoles.stream().collect(Collectors.toSet());
        user.setOrgRoles(orgRoles);
    }

    // The user row and its org, tag and role relations are removed in one transaction. Any
    // exception rolls back all four deletes.
    @Transactional(rollbackFor = Exception.class)
    public void deleteById(long userId) {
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
        // The user must exist within the given tenant. Otherwise IllegalArgumentException is
        // thrown before anything is deleted.
        User user = findOne(query).orElseThrow(() -> new IllegalArgumentException("未找到用户实体"));

        // Rows are deleted by the given user id, inside the same rollback-on-any-exception
        // transaction.
        userDao.deleteById(userId);
        orgUserRelDao.deleteByUserId(userId);
        userTagDao.deleteByUserId(userId);
        roleUserRelDao.deleteByUserId(userId);
    }

    // Holds per-thread sets of role-user and org-user relations marked for insert or delete. Each
    // thread sees only its own instance.
    private static final ThreadLocal<CachedRoleOrgUserRels> cachedRoleOrgUserRelsThreadLocal = new ThreadLocal<>();
    @Builder
    public static class CachedRoleOrgUserRels {
        Set<RoleUserRel> insertingRoleUserRels;
        Set<RoleUserRel> deletingRoleUserRels;
        Set<OrgUserRel> insertingOrgUserRels;
        Set<OrgUserRel> deletingOrgUserRels;
    }
}
