/*
 * Keeps a tenant's extension key/value rows in step with a request list. batchSave reads the
 * stored rows through getListByTenantId, lays the request onto them by key, deletes the keys the
 * request dropped when asked to overwrite, then saves and flushes, all in one transaction.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.TenantModel;
import com.calnelor.dao.TenantExtensionDao;
import com.calnelor.entity.TenantExtension;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 租户扩展标签 服务类
 */
@Service
public class TenantExtensionService {

    /**
     * Repository the stored rows are read from, deleted through and saved through.
     */
    private final TenantExtensionDao tenantExtensionDao;

    public TenantExtensionService(TenantExtensionDao tenantExtensionDao) {
        this.tenantExtensionDao = tenantExtensionDao;
    }

    public List<TenantExtension> getListByTenantId(Long tenantId) {
        return tenantExtensionDao.findByTenantId(tenantId);
    }

    /**
     * Saves the tenant's extensions by key: a stored key gets the new value, a new key is added.
     * With overwrite, stored keys missing from the list are removed. A null list changes nothing.
     *
     * @return the saved extensions of the list
     */
    @Transactional(rollbackFor = Exception.class)
    public Set<TenantExtension> batchSave(Long tenantId, List<TenantModel.Request.Extension> extensions, boolean isOverwrite) {
        if (extensions == null) {
            return new HashSet<>();
        }
        // a key given twice keeps its last value
        Map<String, String> values = new LinkedHashMap<>();
        // Null entries and entries without a key are skipped, but a null value is kept and stored
        // as null; e.g. [(a,1), null, (b,2), (a,3)] gives {a=3, b=2}.
        extensions.stream().filter(Objects::nonNull).filter(e -> e.getExtensionKey() != null)
                .forEach(e -> values.put(e.getExtensionKey(), e.getExtensionValue()));
        // The merge function keeps the first stored row when a key is stored twice, so toMap does
        // not throw; only that row is then updated.
        Map<String, TenantExtension> existExtensions = this.getListByTenantId(tenantId).stream()
                .collect(Collectors.toMap(TenantExtension::getExtensionKey, Function.identity(), (a, b) -> a));
        // Stored rows are changed in place so the save updates them instead of inserting new rows;
        // only keys new to the tenant get a fresh entity with tenant id and key.
        Set<TenantExtension> savings = values.entrySet().stream().map(entry -> {
            TenantExtension extension = existExtensions.get(entry.getKey());
            if (extension == null) {
                extension = new TenantExtension();
                extension.setTenantId(tenantId);
                extension.setExtensionKey(entry.getKey());
            }
            extension.setExtensionValue(entry.getValue());
            return extension;
        }).collect(Collectors.toSet());
        if (isOverwrite) {
            // Every stored key absent from the request is deleted; e.g. stored {a,b,c} with
            // request {a} deletes b and c, and a request whose entries were all filtered out
            // deletes all.
            List<TenantExtension> deletings = existExtensions.values().stream()
                    .filter(e -> !values.containsKey(e.getExtensionKey()))
                    .collect(Collectors.toList());
            if (!deletings.isEmpty()) {
                tenantExtensionDao.deleteAllInBatch(deletings);
            }
        }
        // Flushing here makes a failing write throw inside the transaction, so the earlier deletes
        // roll back with it; stored rows the request did not name are not in the result.
        return new HashSet<>(tenantExtensionDao.saveAllAndFlush(savings));
    }
}
