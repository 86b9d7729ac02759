/*
 * For each tenant, looks up the JSON stored under a strategy's name and turns it into an instance
 * of the strategy class with Jackson. The name is taken from a fresh instance of the class. Each
 * strategy class therefore needs a no-argument constructor and a name that does not depend on its
 * settings.
 */
package com.calnelor.security.strategy.service;

import com.calnelor.dao.TenantPolicyDao;
import com.calnelor.security.strategy.model.Strategy;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * Reads tenants' security strategies. A tenant keeps each one as a policy named after the
 * strategy (Strategy.getName()), holding the strategy's settings as JSON.
 */
@Service
public class StrategyService {

    private static final Logger log = LoggerFactory.getLogger(StrategyService.class);

    private final TenantPolicyDao tenantPolicyDao;
    private final ObjectMapper objectMapper;

    public StrategyService(TenantPolicyDao tenantPolicyDao, ObjectMapper objectMapper) {
        this.tenantPolicyDao = tenantPolicyDao;
        this.objectMapper = objectMapper;
    }

    /**
     * The strategies of the given tenants by tenant id. A tenant without one (and a null id) gets
     * no entry; a value that is not valid JSON for the strategy is logged and left out.
     */
    public <T extends Strategy> Map<Long, T> loadStrategiesMap(Set<Long> tenantIds, Class<T> strategyClass) {
        Map<Long, T> strategies = new HashMap<>();
        if (tenantIds == null || tenantIds.isEmpty()) {
            return strategies;
        }
        // Created only to ask for its name; one lookup name serves every tenant.
        String name = BeanUtils.instantiateClass(strategyClass).getName();
        for (Long tenantId : tenantIds) {
            if (tenantId == null) {
                continue;
            }
            List<String> policies = tenantPolicyDao.findPoliciesByTenantIdAndName(tenantId, name);
            // Blank rows are skipped and the first non-blank one wins, so when a tenant has
            // several rows the DAO's order decides.
            String policy = policies.stream().filter(StringUtils::isNotBlank).findFirst().orElse(null);
            if (policy == null) {
                continue;
            }
            try {
                strategies.put(tenantId, objectMapper.readValue(policy, strategyClass));
            } catch (JsonProcessingException e) {
                // A bad policy only drops that tenant's entry, so callers see the tenant as having
                // no such strategy instead of getting an error.
                log.warn("租户({})的策略{}无法解析: {}", tenantId, name, e.getMessage());
            }
        }
        return strategies;
    }
}
