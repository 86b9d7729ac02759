/*
 * Runs the lifecycle of company applications. apply stores a pending row that holds the company
 * request as JSON, and approve or decline move it out of pending exactly once, guarded by
 * findPending. Approval parses that JSON back into a save model, creates or overwrites the company
 * through CompanyService, links it to the tenant and points the waiting org at it; decline only
 * marks the org's audit status. The batch overloads loop over ids, each in its own
 * TransactionTemplate transaction, and collect successes and error messages instead of stopping at
 * the first failure.
 */
package com.calnelor.business.company.service;

import com.calnelor.api.model.CompanyApplyModel;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.dao.CompanyApplyDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyApply;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;

import io.geewit.web.utils.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import javax.persistence.criteria.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Applications for the company of a new company org, made when the tenant audits new companies.
 * Approving one makes the company, links it to the tenant and gives it to the waiting org, which
 * is then enabled; declining one leaves the org disabled.
 */
@Service
public class CompanyApplyService {
    private static final Logger logger = LoggerFactory.getLogger(CompanyApplyService.class);

    /** CompanyApply.status */
    private static final int STATUS_PENDING = 0;
    private static final int STATUS_APPROVED = 1;
    private static final int STATUS_DECLINED = 2;

    /** OrgStruct.auditStatus (0 is pending) */
    private static final int AUDIT_APPROVED = 1;
    private static final int AUDIT_DECLINED = 2;

    private final CompanyApplyDao companyApplyDao;
    private final CompanyService companyService;
    private final OrgStructDao orgStructDao;
    private final TenantDao tenantDao;
    private final TransactionTemplate transactionTemplate;

    public CompanyApplyService(CompanyApplyDao companyApplyDao, CompanyService companyService, OrgStructDao orgStructDao,
                               TenantDao tenantDao, PlatformTransactionManager transactionManager) {
        this.companyApplyDao = companyApplyDao;
        this.companyService = companyService;
        this.orgStructDao = orgStructDao;
        this.tenantDao = tenantDao;
        // The template lets the batch methods open one transaction per application. They call
        // approve and decline through this::approve and this::decline, which are self-calls that
        // do not pass through the Spring proxy, so the @Transactional annotation on those methods
        // does not start these transactions.
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    public Page<CompanyApply> page(CompanyApplyModel.Request.Query query, Pageable pageable) {
        // The intersection cast with Serializable makes the lambda serializable. Each filter adds
        // a predicate only when it is set, and with no filters builder.and over an empty array
        // matches every row.
        Specification<CompanyApply> specification = (Specification<CompanyApply> & Serializable) (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            // A tenant id of zero or below is treated as absent, the same as null.
            if (query.getTenantId() != null && query.getTenantId() > 0) {
                predicates.add(builder.equal(root.get("tenantId"), query.getTenantId()));
            }
            if (StringUtils.isNotBlank(query.getTaxNum())) {
                predicates.add(builder.equal(root.get("taxNum"), query.getTaxNum()));
            }
            if (StringUtils.isNotBlank(query.getCompanyName())) {
                // companyName is a contains match: input abc becomes the pattern %abc%.
                predicates.add(builder.like(root.get("companyName"), "%" + query.getCompanyName() + "%"));
            }
            if (query.getStatus() != null) {
                predicates.add(builder.equal(root.get("status"), query.getStatus()));
            }
            return builder.and(predicates.toArray(new Predicate[0]));
        };
        return companyApplyDao.findAll(specification, pageable);
    }

    public CompanyApply findById(long applicationId) {
        // An unknown id throws IllegalArgumentException, which the batch loop records as a
        // failure.
        return companyApplyDao.findById(applicationId)
                .orElseThrow(() -> new IllegalArgumentException("未找到公司申请(id:" + applicationId + ")"));
    }

    /**
     * The tenant's pending application for the tax number.
     */
    public Optional<CompanyApply> findByTenantIdAndTaxNum(Long tenantId, String taxNum) {
        // Only rows with status 0 are returned, and findFirst returns one row even if several
        // match.
        return companyApplyDao.findFirstByTenantIdAndTaxNumAndStatus(tenantId, taxNum, STATUS_PENDING);
    }

    /**
     * Records a pending application of the org for the company; one tax number has at most one
     * pending application in a tenant.
     */
    @Transactional(rollbackFor = Exception.class)
    public CompanyApply apply(Long tenantId, Long orgId, CompanyModel.Request.Save company) {
        // Only a pending application blocks a new one for the same tenant and tax number. An
        // approved or declined application for that tax number does not.
        if (this.findByTenantIdAndTaxNum(tenantId, company.getTaxNum()).isPresent()) {
            throw new IllegalArgumentException("税号为:" + company.getTaxNum() + "公司已申请，待审批");
        }
        CompanyApply apply = new CompanyApply();
        apply.setTenantId(tenantId);
        apply.setOrgId(orgId);
        apply.setCompanyName(company.getCompanyName());
        apply.setTaxNum(company.getTaxNum());
        // The whole save request is serialized to JSON here and read back in approve, so every
        // field of the model travels with the application.
        apply.setCompanyInfo(JsonUtils.toJson(company));
        apply.setStatus(STATUS_PENDING);
        return companyApplyDao.saveAndFlush(apply);
    }

    @Transactional(rollbackFor = Exception.class)
    public void approve(long applicationId, String reason) {
        // findPending throws unless the row is still pending. Approving an application a second
        // time, or approving a declined one, therefore fails before anything is written.
        CompanyApply apply = this.findPending(applicationId);
        // A missing tenant throws here, which rolls back the transaction before any company is
        // created.
        Tenant tenant = tenantDao.findById(apply.getTenantId())
                .orElseThrow(() -> new IllegalArgumentException("没有对应的租户(id:" + apply.getTenantId() + ")"));

        CompanyModel.Request.Save model = JsonUtils.fromJson(apply.getCompanyInfo(), CompanyModel.Request.Save.class);
        // An application without a host tenant gets the applying tenant as host.
        if (model.getHostTenantId() == null) {
            model.setHostTenantId(apply.getTenantId());
        }
        // With isOverwrite true, a company already found by id or tax number is updated from the
        // application instead of a second row being made.
        Company company = companyService.save(model, true);
        // saveTenantCompany skips a link that already exists, so approving for a tenant that
        // already has the company adds no duplicate.
        companyService.saveTenantCompany(tenant, company);

        // An application with no org only creates and links the company.
        if (apply.getOrgId() != null) {
            // A missing org throws, which rolls back the company save made above in the same
            // transaction.
            OrgStruct org = orgStructDao.findById(apply.getOrgId())
                    .orElseThrow(() -> new IllegalArgumentException("未找到申请的组织(orgId:" + apply.getOrgId() + ")"));
            org.setCompanyId(company.getCompanyId());
            // Status 1 enables the org, set together with the approved audit status.
            org.setStatus(1);
            org.setAuditStatus(AUDIT_APPROVED);
            orgStructDao.saveAndFlush(org);
        }

        // The application is marked approved last, so any earlier failure leaves it pending.
        apply.setStatus(STATUS_APPROVED);
        apply.setReason(reason);
        companyApplyDao.saveAndFlush(apply);
        logger.info("company application approved, id = {}, companyId = {}", applicationId, company.getCompanyId());
    }

    @Transactional(rollbackFor = Exception.class)
    public void decline(long applicationId, String reason) {
        CompanyApply apply = this.findPending(applicationId);
        if (apply.getOrgId() != null) {
            // Unlike approve, a missing org is ignored here, and only the org's audit status
            // changes; its status is left as it was.
            orgStructDao.findById(apply.getOrgId()).ifPresent(org -> {
                org.setAuditStatus(AUDIT_DECLINED);
                orgStructDao.saveAndFlush(org);
            });
        }
        apply.setStatus(STATUS_DECLINED);
        apply.setReason(reason);
        companyApplyDao.saveAndFlush(apply);
        logger.info("company application declined, id = {}", applicationId);
    }

    /**
     * Approves each application in a transaction of its own.
     */
    public CompanyApplyModel.Response.ApplicationProcessResult approve(CompanyApplyModel.Request.ApplicationProcess applicationProcess) {
        // The method reference resolves to approve(long, String) by unboxing the Long. process
        // never passes a null id, so the unboxing cannot fail.
        return this.process(applicationProcess, this::approve);
    }

    /**
     * Declines each application in a transaction of its own.
     */
    public CompanyApplyModel.Response.ApplicationProcessResult decline(CompanyApplyModel.Request.ApplicationProcess applicationProcess) {
        return this.process(applicationProcess, this::decline);
    }

    private CompanyApplyModel.Response.ApplicationProcessResult process(CompanyApplyModel.Request.ApplicationProcess applicationProcess,
                                                                        BiConsumer<Long, String> action) {
        CompanyApplyModel.Response.ApplicationProcessResult result = new CompanyApplyModel.Response.ApplicationProcessResult();
        // A null id list returns an empty result, and null ids inside the list are skipped.
        if (applicationProcess.getApplicationIds() == null) {
            return result;
        }
        for (Long applicationId : applicationProcess.getApplicationIds()) {
            if (applicationId == null) {
                continue;
            }
            try {
                // Each id gets its own transaction, so a failure rolls back only that application
                // and earlier successes stay committed.
                transactionTemplate.executeWithoutResult(status -> action.accept(applicationId, applicationProcess.getReason()));
                result.getSuccessIds().add(applicationId);
            } catch (RuntimeException e) {
                logger.warn("company application {} failed: {}", applicationId, e.getMessage());
                result.getFailures().put(applicationId, e.getMessage());
            }
        }
        return result;
    }

    private CompanyApply findPending(long applicationId) {
        CompanyApply apply = this.findById(applicationId);
        // A null status counts as already processed, as does any value other than 0.
        if (apply.getStatus() == null || apply.getStatus() != STATUS_PENDING) {
            throw new IllegalArgumentException("公司申请(id:" + applicationId + ")已处理");
        }
        return apply;
    }
}
