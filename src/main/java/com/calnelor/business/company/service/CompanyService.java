/*
 * Creates and updates shared company rows, links them to tenants and manages an org's company
 * numbers. save finds an existing company by id first and then by tax number, where the newest id
 * wins. It then returns that company unchanged, overwrites it from the model, or inserts a new
 * one. saveTenantCompany and saveCompanyNos add only the rows that are missing, so repeated calls
 * do not create duplicates.
 */
package com.calnelor.business.company.service;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.OrgCompanynoDao;
import com.calnelor.dao.TenantCompanyRelDao;
import com.calnelor.entity.Company;
import com.calnelor.entity.OrgCompanyRel;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantCompanyRel;

import io.geewit.core.utils.reflection.BeanUtils;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Companies (one row per tax number, shared by tenants), their links to tenants and the company
 * numbers of company orgs.
 */
@Service
public class CompanyService {
    private static final Logger logger = LoggerFactory.getLogger(CompanyService.class);

    private final CompanyDao companyDao;
    private final TenantCompanyRelDao tenantCompanyRelDao;
    private final OrgCompanynoDao orgCompanynoDao;

    public CompanyService(CompanyDao companyDao, TenantCompanyRelDao tenantCompanyRelDao, OrgCompanynoDao orgCompanynoDao) {
        this.companyDao = companyDao;
        this.tenantCompanyRelDao = tenantCompanyRelDao;
        this.orgCompanynoDao = orgCompanynoDao;
    }

    public Company findById(long companyId) {
        // Throws IllegalArgumentException for an unknown id, which save also raises when it is
        // given a positive companyId that does not exist.
        return companyDao.findById(companyId)
                .orElseThrow(() -> new IllegalArgumentException("未找到公司实体(companyId:" + companyId + ")"));
    }

    /**
     * Saves the company: a positive companyId, or else the tax number, names an existing company,
     * which takes the model's non-null values when isOverwrite is set and stays as it is otherwise.
     * A new company is enabled unless the model says otherwise.
     */
    @Transactional(rollbackFor = Exception.class)
    public Company save(CompanyModel.Request.Save model, boolean isOverwrite) {
        Company existCompany = null;
        // A positive id decides the company on its own: the tax number is not consulted, and a
        // missing id throws instead of falling back to creating a company.
        if (model.getCompanyId() != null && model.getCompanyId() > 0) {
            existCompany = this.findById(model.getCompanyId());
        } else if (StringUtils.isNotBlank(model.getTaxNum())) {
            // When several rows share one tax number, the one with the highest companyId is used.
            existCompany = companyDao.findFirstByTaxNumOrderByCompanyIdDesc(model.getTaxNum()).orElse(null);
        }
        if (existCompany != null) {
            if (!isOverwrite) {
                return existCompany;
            }
            // companyId is excluded, so the model cannot move the update to another row.
            BeanUtils.copyProperties(model, existCompany, "companyId");
            logger.info("update company, companyId = {}, taxNum = {}", existCompany.getCompanyId(), existCompany.getTaxNum());
            return companyDao.saveAndFlush(existCompany);
        }
        Company company = new Company();
        BeanUtils.copyProperties(model, company, "companyId");
        // A new company gets status 1 when the model gives none.
        if (company.getStatus() == null) {
            company.setStatus(1);
        }
        logger.info("create company, taxNum = {}", company.getTaxNum());
        return companyDao.saveAndFlush(company);
    }

    /**
     * Links the company to the tenant, once.
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveTenantCompany(Tenant tenant, Company company) {
        // A null tenant, a null company or a company with no id returns without writing anything.
        if (tenant == null || company == null || company.getCompanyId() == null) {
            return;
        }
        // The existence check keeps at most one link per tenant and company.
        if (tenantCompanyRelDao.existsByTenantIdAndCompanyId(tenant.getTenantId(), company.getCompanyId())) {
            return;
        }
        TenantCompanyRel rel = new TenantCompanyRel();
        rel.setTenantId(tenant.getTenantId());
        rel.setCompanyId(company.getCompanyId());
        tenantCompanyRelDao.saveAndFlush(rel);
    }

    /**
     * Adds the org's company numbers that it has not got yet; with isOverwrite the numbers not
     * given are removed. Null or blank numbers are left out, and no numbers at all changes nothing.
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveCompanyNos(long orgId, Set<String> companyNos, boolean isOverwrite) {
        if (companyNos == null) {
            return;
        }
        // Only a null set returns early. An empty or all-blank set still goes on, and with
        // isOverwrite it deletes every existing number.
        Set<String> numbers = companyNos.stream().filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        List<OrgCompanyRel> existRels = orgCompanynoDao.findByOrgId(orgId);
        if (isOverwrite) {
            // Example: existing A and B, given B and C with isOverwrite, deletes A and inserts C;
            // without isOverwrite only C is added.
            List<OrgCompanyRel> deletingRels = existRels.stream()
                    .filter(rel -> !numbers.contains(rel.getCompanyNo()))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(deletingRels)) {
                orgCompanynoDao.deleteAll(deletingRels);
            }
        }
        // existNos is built from the rows read before the deletion. The deleted numbers are not in
        // the given set anyway, so they are not inserted again.
        Set<String> existNos = existRels.stream().map(OrgCompanyRel::getCompanyNo).filter(Objects::nonNull).collect(Collectors.toSet());
        List<OrgCompanyRel> insertingRels = numbers.stream()
                .filter(companyNo -> !existNos.contains(companyNo))
                .map(companyNo -> {
                    OrgCompanyRel rel = new OrgCompanyRel();
                    rel.setOrgStructId(orgId);
                    rel.setCompanyNo(companyNo);
                    return rel;
                })
                .collect(Collectors.toList());
        if (!insertingRels.isEmpty()) {
            orgCompanynoDao.saveAllAndFlush(insertingRels);
        }
    }
}
