/*
 * Reads a tenant company's terminal switch from the extension rows of every org in that tenant
 * that is bound to the company. The extensions of all those orgs are scanned together and the
 * largest parsed value wins, so any one org with the switch set to 1 turns it on for the company.
 */
package com.calnelor.business.company.service;

import com.calnelor.dao.OrgExtensionDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.entity.OrgExtension;

import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Service;

/**
 * Settings of a tenant's company, kept as extensions of the tenant's company org.
 */
@Service
public class CompanyExtensionService {

    /** extension key of the terminal switch (1 on, 0 off) */
    public static final String TERMINAL_SWITCH_KEY = "authSwitch";

    private final OrgStructDao orgStructDao;
    private final OrgExtensionDao orgExtensionDao;

    public CompanyExtensionService(OrgStructDao orgStructDao, OrgExtensionDao orgExtensionDao) {
        this.orgStructDao = orgStructDao;
        this.orgExtensionDao = orgExtensionDao;
    }

    /**
     * The terminal switch of the company in the tenant; 0 (off) when none is set.
     */
    public int getCompanyTerminalSwitch(Long tenantId, Long companyId) {
        List<Long> orgIds = orgStructDao.findIdByTenantIdAndCompanyId(tenantId, companyId);
        if (orgIds.isEmpty()) {
            return 0;
        }
        // Values that are not integers parse as 0. Values 0, 1 and abc give a maximum of 1, and no
        // matching extension gives 0.
        return orgExtensionDao.findByOrgIds(orgIds).stream()
                .filter(extension -> TERMINAL_SWITCH_KEY.equals(extension.getExtensionKey()))
                .map(OrgExtension::getExtensionValue)
                .mapToInt(value -> NumberUtils.toInt(value, 0))
                .max()
                .orElse(0);
    }
}
