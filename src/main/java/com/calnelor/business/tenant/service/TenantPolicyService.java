/*
 * Reads a tenant's policy switches by looking up policy values by tenant id and policy name.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.dao.TenantPolicyDao;
import org.springframework.stereotype.Service;

import java.util.List;

/**
 * Reads a tenant's policies (name and value rows of TenantPolicyDao).
 */
@Service
public class TenantPolicyService {

    /**
     * Policy that turns grading management on for a tenant; value "1" means on.
     */
    public static final String GRADING_MANAGEMENT = "gradingManagement";

    private final TenantPolicyDao tenantPolicyDao;

    public TenantPolicyService(TenantPolicyDao tenantPolicyDao) {
        this.tenantPolicyDao = tenantPolicyDao;
    }

    /**
     * Whether the tenant has grading management on. As with createCompanyAudit, only the first
     * policy value counts and "1" means on; a tenant without the policy has it off.
     */
    public boolean tenantGradingManagementEnabled(Long tenantId) {
        // The values come back as strings, so the test is an exact match: ["1","0"] is on, while
        // [], ["0","1"] and ["true"] are all off.
        List<String> policies = tenantPolicyDao.findPoliciesByTenantIdAndName(tenantId, GRADING_MANAGEMENT);
        return !policies.isEmpty() && "1".equals(policies.get(0));
    }
}
