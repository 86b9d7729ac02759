/*
 * Manages the CompanyServiceRel rows that bind service packages to a company within a tenant.
 * Every bind path goes through bindPackages, which loads the packages that exist, skips those
 * already bound for that tenant and company, and inserts the rest enabled. Status changes rewrite
 * the status and reason of the selected rows, and unbinding deletes rows. getExportData groups the
 * bindings by tenant, company and status into rows of comma-joined package codes.
 */
package com.calnelor.business.company.service;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.CompnayResourceSetModel;
import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.business.resource.service.ServicePackageService;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.CompanyServiceRelDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.ServicePackageDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.domain.company.CompanyPackageExportDto;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.Tenant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The service packages bound to the companies of tenants ({@link CompanyServiceRel}); a binding
 * is enabled (status 1) or disabled (status 0).
 */
@Service
public class CompanyServicePackageService {
    private static final Logger logger = LoggerFactory.getLogger(CompanyServicePackageService.class);

    private final CompanyServiceRelDao companyServiceRelDao;
    private final ServicePackageDao servicePackageDao;
    private final ServicePackageService servicePackageService;
    private final OrgStructDao orgStructDao;
    private final CompanyDao companyDao;
    private final TenantDao tenantDao;

    public CompanyServicePackageService(CompanyServiceRelDao companyServiceRelDao, ServicePackageDao servicePackageDao,
                                        ServicePackageService servicePackageService, OrgStructDao orgStructDao,
                                        CompanyDao companyDao, TenantDao tenantDao) {
        this.companyServiceRelDao = companyServiceRelDao;
        this.servicePackageDao = servicePackageDao;
        this.servicePackageService = servicePackageService;
        this.orgStructDao = orgStructDao;
        this.companyDao = companyDao;
        this.tenantDao = tenantDao;
    }

    /**
     * Binds the package with each request's code to the request's company; a package that does not
     * exist yet is created, enabled, from the request's name and resourcesets.
     */
    @Transactional(rollbackFor = Exception.class)
    public void createServicePackageAndBindCompanyFromResourceSet(List<CompnayResourceSetModel.Request.CompanyPackageBind> binds) {
        if (binds == null) {
            return;
        }
        // All the requests run in one transaction, so a failure rolls back packages created for
        // earlier requests too.
        for (CompnayResourceSetModel.Request.CompanyPackageBind bind : binds) {
            // The package is looked up by code. Only when it is absent is one created, with status
            // 1 and the request's resourceset ids copied into a new list, which is empty when the
            // ids are null.
            ServicePackage servicePackage = servicePackageService.findByServicePackageCode(bind.getServicePackageCode())
                    .orElseGet(() -> {
                        ServicePackageModel.Request.Save save = new ServicePackageModel.Request.Save();
                        save.setServicePackageCode(bind.getServicePackageCode());
                        save.setServicePackageName(bind.getServicePackageName());
                        save.setStatus(1);
                        ServicePackageModel.Request.BindResourceSets bindResourceSets = new ServicePackageModel.Request.BindResourceSets();
                        bindResourceSets.setResourcesetIds(bind.getResourcesetIds() == null ? new ArrayList<>() : new ArrayList<>(bind.getResourcesetIds()));
                        save.setBindResourceSets(bindResourceSets);
                        logger.info("create service package {} from resourcesets {}", bind.getServicePackageCode(), bind.getResourcesetIds());
                        return servicePackageService.create(save);
                    });
            // The id of the found or newly created package goes through bindPackages, so an
            // existing binding is left as it is.
            this.bindPackages(bind.getTenantId(), bind.getCompanyId(), Collections.singleton(servicePackage.getServicePackageId()));
        }
    }

    /**
     * Binds the packages to the company with the tax number among the tenant's companies.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindCompanyAndPackage(Long tenantId, CompanyModel.Request.BindTaxNumAndPackage bindPackage) {
        // The company is resolved through the org structure by tenant and tax number; when none is
        // found the call throws and the transaction rolls back.
        Company company = orgStructDao.findByTenantIdAndTaxNum(tenantId, bindPackage.getTaxNum())
                .orElseThrow(() -> new IllegalArgumentException("租户(" + tenantId + ")下未找到税号为(" + bindPackage.getTaxNum() + ")的公司"));
        this.bindPackages(tenantId, company.getCompanyId(), bindPackage.getPackageIds());
    }

    /**
     * Binds the packages to the company (companyId) and to the companies (companyIds) of the tenant.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindCompanyPackages(CompanyModel.Request.BindCompanyPackages bindCompanyPackages) {
        // The LinkedHashSet merges the single companyId and the companyIds list without
        // duplicates, keeping the single id first.
        Set<Long> companyIds = new LinkedHashSet<>();
        if (bindCompanyPackages.getCompanyId() != null) {
            companyIds.add(bindCompanyPackages.getCompanyId());
        }
        if (bindCompanyPackages.getCompanyIds() != null) {
            companyIds.addAll(bindCompanyPackages.getCompanyIds());
        }
        for (Long companyId : companyIds) {
            // Null ids in the list are skipped.
            if (companyId != null) {
                this.bindPackages(bindCompanyPackages.getTenantId(), companyId, bindCompanyPackages.getPackageIds());
            }
        }
    }

    /**
     * Sets the status (and its reason) of the company's bindings to the packages.
     */
    @Transactional(rollbackFor = Exception.class)
    public void changeCompanyServiceStatus(Long tenantId, Long companyId, List<Long> servicePackageIds, Integer status, String operateReason) {
        // Only existing bindings for the given package ids change; a package that is not bound is
        // not added.
        List<CompanyServiceRel> rels = companyServiceRelDao.findByTenantIdAndCompanyIdAndServicePackageIdIn(tenantId, companyId, servicePackageIds);
        this.changeStatus(rels, status, operateReason);
    }

    /**
     * Sets the status (and its reason) of all the company's bindings in the tenant.
     */
    @Transactional(rollbackFor = Exception.class)
    public void changeStatusByTenantIdAndCompanyId(Long tenantId, Long companyId, Integer status, String operateReason) {
        // Every binding of the company in the tenant changes, whatever its current status.
        List<CompanyServiceRel> rels = companyServiceRelDao.findByTenantIdAndCompanyId(tenantId, companyId);
        this.changeStatus(rels, status, operateReason);
    }

    @Transactional(rollbackFor = Exception.class)
    public void unbindCompanyPackages(long id) {
        // An unknown binding id throws before anything is deleted.
        CompanyServiceRel rel = companyServiceRelDao.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("未找到公司服务包(id:" + id + ")"));
        companyServiceRelDao.delete(rel);
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteByCompanyIdAndTenantId(Long companyId, Long tenantId) {
        companyServiceRelDao.deleteByTenantIdAndCompanyId(tenantId, companyId);
    }

    /**
     * One row per tenant, company and binding status, with the codes of the packages joined by
     * commas (as the import reads them).
     */
    public List<CompanyPackageExportDto> getExportData(Set<Long> companyIds, Set<Long> tenantIds) {
        // An empty or null filter returns no rows instead of matching all rows.
        if (CollectionUtils.isEmpty(companyIds) || CollectionUtils.isEmpty(tenantIds)) {
            return new ArrayList<>();
        }
        List<CompanyServiceRel> rels = companyServiceRelDao.findByTenantIdInAndCompanyIdIn(tenantIds, companyIds);
        if (rels.isEmpty()) {
            return new ArrayList<>();
        }
        Map<Long, Tenant> tenants = tenantDao.findTenantMapByTenantIds(rels.stream().map(CompanyServiceRel::getTenantId).collect(Collectors.toSet()));
        Map<Long, Company> companies = companyDao.findCompanyMapByCompanyIds(rels.stream().map(CompanyServiceRel::getCompanyId).collect(Collectors.toSet()));
        // One query per kind of lookup, keyed by id, serves every binding instead of one query per
        // binding.
        Map<Long, ServicePackage> packages = servicePackageDao.findAllById(rels.stream().map(CompanyServiceRel::getServicePackageId).collect(Collectors.toSet()))
                .stream().collect(Collectors.toMap(ServicePackage::getServicePackageId, Function.identity()));

        // The key is a list of tenant id, company id and status. List equality lets it act as a
        // composite key, and the LinkedHashMap keeps the sorted order.
        Map<List<Object>, List<String>> groups = new LinkedHashMap<>();
        // Sorting by tenant and then company makes the rows come out in that order. Within one
        // key, the codes follow the order in which the bindings were returned.
        rels.stream()
                .sorted(Comparator.comparing(CompanyServiceRel::getTenantId).thenComparing(CompanyServiceRel::getCompanyId))
                .forEach(rel -> {
                    ServicePackage servicePackage = packages.get(rel.getServicePackageId());
                    // A binding whose package no longer exists is left out of the export.
                    if (servicePackage == null) {
                        return;
                    }
                    List<Object> key = new ArrayList<>();
                    key.add(rel.getTenantId());
                    key.add(rel.getCompanyId());
                    key.add(rel.getStatus());
                    groups.computeIfAbsent(key, k -> new ArrayList<>()).add(servicePackage.getServicePackageCode());
                });

        List<CompanyPackageExportDto> rows = new ArrayList<>();
        // Example: tenant 1 and company 5 with P1 and P2 enabled and P3 disabled give two rows,
        // one with codes P1,P2 and the enabled label, and one with P3 and the disabled label.
        groups.forEach((key, codes) -> {
            Tenant tenant = tenants.get(key.get(0));
            Company company = companies.get(key.get(1));
            Integer status = (Integer) key.get(2);
            CompanyPackageExportDto row = new CompanyPackageExportDto();
            // A tenant or company missing from the lookups yields a null code or tax number
            // instead of dropping the row.
            row.setTenantCode(tenant == null ? null : tenant.getTenantCode());
            row.setTaxNum(company == null ? null : company.getTaxNum());
            row.setPackageCodes(String.join(",", codes));
            // Status 1 gives the enabled label; any other value, null included, gives the disabled
            // label.
            row.setStatusName(status != null && status == 1 ? "启用" : "禁用");
            rows.add(row);
        });
        return rows;
    }

    /**
     * Binds the existing ones of the packages to the company, enabled, unless already bound.
     */
    private void bindPackages(Long tenantId, Long companyId, Collection<Long> packageIds) {
        // Null or empty packageIds bind nothing.
        if (CollectionUtils.isEmpty(packageIds)) {
            return;
        }
        // Packages that are already bound are skipped whatever their status, so a disabled binding
        // stays disabled.
        Set<Long> boundPackageIds = companyServiceRelDao.findByTenantIdAndCompanyId(tenantId, companyId).stream()
                .map(CompanyServiceRel::getServicePackageId)
                .collect(Collectors.toSet());
        // findAllById returns no entity for ids that have no package, and null ids are filtered
        // out first, so unknown ids bind nothing.
        List<CompanyServiceRel> insertingRels = servicePackageDao.findAllById(packageIds.stream().filter(Objects::nonNull).collect(Collectors.toSet()))
                .stream()
                .filter(servicePackage -> !boundPackageIds.contains(servicePackage.getServicePackageId()))
                .map(servicePackage -> {
                    CompanyServiceRel rel = new CompanyServiceRel();
                    rel.setTenantId(tenantId);
                    rel.setCompanyId(companyId);
                    rel.setServicePackageId(servicePackage.getServicePackageId());
                    rel.setStatus(1);
                    return rel;
                })
                .collect(Collectors.toList());
        if (!insertingRels.isEmpty()) {
            logger.info("bind packages to company, tenantId = {}, companyId = {}, size = {}", tenantId, companyId, insertingRels.size());
            companyServiceRelDao.saveAllAndFlush(insertingRels);
        }
    }

    /**
     * The rows are changed in place and saved in one batch; an empty list changes nothing.
     */
    private void changeStatus(List<CompanyServiceRel> rels, Integer status, String operateReason) {
        for (CompanyServiceRel rel : rels) {
            rel.setStatus(status);
            rel.setOperateReason(operateReason);
        }
        companyServiceRelDao.saveAllAndFlush(rels);
    }
}
