/*
 * Stores key-value extension tags per org. batchSave merges a request into the org's stored
 * extensions by key, updating rows that exist and creating missing ones, and in overwrite mode
 * deletes stored keys the request does not mention. Reads and writes both go through
 * OrgExtensionDao, whose lookup takes a set of org ids.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.OrgModel;
import com.calnelor.dao.OrgExtensionDao;
import com.calnelor.entity.OrgExtension;

import java.util.Collections;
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
 * 组织扩展标签 服务类
 */
@Service
public class OrgExtensionService {

    private final OrgExtensionDao orgExtensionDao;

    public OrgExtensionService(OrgExtensionDao orgExtensionDao) {
        this.orgExtensionDao = orgExtensionDao;
    }

    public List<OrgExtension> findByOrgId(long orgId) {
        // Wraps the single id in a set so the multi-org lookup can be reused.
        return orgExtensionDao.findByOrgIds(Collections.singleton(orgId));
    }

    /**
     * Saves the org's extensions by key: a stored key gets the new value, a new key is added. With
     * overwrite, stored keys missing from the list are removed. A null list changes nothing.
     *
     * @return the saved extensions of the list
     */
    @Transactional(rollbackFor = Exception.class)
    public Set<OrgExtension> batchSave(Long orgId, List<OrgModel.Request.Extension> extensions, boolean isOverwrite) {
        if (extensions == null) {
            // Returns an empty, mutable set and deletes nothing, even in overwrite mode.
            return new HashSet<>();
        }
        // a key given twice keeps its last value
        Map<String, String> values = new LinkedHashMap<>();
        // Null entries and entries with a null key are skipped. A null value, however, is kept and
        // written.
        extensions.stream().filter(Objects::nonNull).filter(e -> e.getExtensionKey() != null)
                .forEach(e -> values.put(e.getExtensionKey(), e.getExtensionValue()));
        // If the org has two stored rows with the same key, the first one is the one updated or
        // deleted.
        Map<String, OrgExtension> existExtensions = this.findByOrgId(orgId).stream()
                .collect(Collectors.toMap(OrgExtension::getExtensionKey, Function.identity(), (a, b) -> a));
        // Worked example: stored {a:1, b:2}, request [a:3, c:4, a:5] with overwrite. Row a is
        // updated to 5, c is created, and b is deleted.
        Set<OrgExtension> savings = values.entrySet().stream().map(entry -> {
            OrgExtension extension = existExtensions.get(entry.getKey());
            if (extension == null) {
                extension = new OrgExtension();
                extension.setOrgStructId(orgId);
                extension.setExtensionKey(entry.getKey());
            }
            extension.setExtensionValue(entry.getValue());
            return extension;
        }).collect(Collectors.toSet());
        if (isOverwrite) {
            // Deletion compares against the deduplicated request keys, so a key present only as a
            // null entry or under a null key still counts as missing.
            List<OrgExtension> deletings = existExtensions.values().stream()
                    .filter(e -> !values.containsKey(e.getExtensionKey()))
                    .collect(Collectors.toList());
            if (!deletings.isEmpty()) {
                // Deleted before the save so the flushed result reflects both changes.
                orgExtensionDao.deleteAllInBatch(deletings);
            }
        }
        // Returns the saved instances, which may differ from the ones passed in; keys that were
        // deleted are not included.
        return new HashSet<>(orgExtensionDao.saveAllAndFlush(savings));
    }
}
