/*
 * Manages resourcesets (功能集) and their links to resources. create validates the app, saves the set
 * and then links resources through bindResources. The lookups build JPA Specifications from
 * ResourcesetQueryHelper and narrow them with extra predicates. All link changes go through
 * ResourcesetResourceRelDao: new links are inserted, and in overwrite mode links missing from the
 * request are deleted.
 */
package com.calnelor.business.resource.service;

import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.dao.AppDao;
import com.calnelor.dao.ResourceDao;
import com.calnelor.dao.ResourcesetDao;
import com.calnelor.dao.ResourcesetResourceRelDao;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ResourcesetResourceRel;
import com.calnelor.query.ResourcesetQueryHelper;

import io.geewit.core.utils.reflection.BeanUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 功能集 服务类
 */
@Service
public class ResourcesetService {
    private static final Logger logger = LoggerFactory.getLogger(ResourcesetService.class);

    private final ResourcesetDao resourcesetDao;
    private final ResourcesetResourceRelDao resourcesetResourceRelDao;
    private final ResourceDao resourceDao;
    private final AppDao appDao;

    public ResourcesetService(ResourcesetDao resourcesetDao,
                              ResourcesetResourceRelDao resourcesetResourceRelDao,
                              ResourceDao resourceDao,
                              AppDao appDao) {
        this.resourcesetDao = resourcesetDao;
        this.resourcesetResourceRelDao = resourcesetResourceRelDao;
        this.resourceDao = resourceDao;
        this.appDao = appDao;
    }

    /**
     * 新建功能集, 并绑定功能
     */
    @Transactional(rollbackFor = Exception.class)
    public Resourceset create(ResourcesetModel.Request.Create model) {
        // The app check runs only when the model asks for it. With validation on, a null appId
        // fails as well, and the message then shows "null".
        if (model.isValidatedAppId() && (model.getAppId() == null || !appDao.existsById(model.getAppId()))) {
            throw new IllegalArgumentException("未找到应用(" + model.getAppId() + ")");
        }
        Resourceset entity = new Resourceset();
        BeanUtils.copyProperties(model, entity);
        // Saved and flushed first so the generated resourceset id exists before bindResources
        // writes link rows that carry it.
        entity = resourcesetDao.saveAndFlush(entity);
        // A null bindResources leaves the new set with no resources.
        this.bindResources(entity, model.getBindResources());
        return entity;
    }

    /**
     * 查询单个功能集; query 的 roleId 指该角色自己的(自定义)功能集
     */
    public Optional<Resourceset> findOne(ResourcesetModel.Request.Query query) {
        ResourcesetModel.Request.Query setQuery = new ResourcesetModel.Request.Query();
        // roleId is left out of the copy, so the helper never applies its own roleId handling
        // (listByRoleId does rely on it). A plain equality on the resourceset's own roleId column
        // is added in its place below.
        BeanUtils.copyProperties(query, setQuery, "roleId");
        Specification<Resourceset> specification = ResourcesetQueryHelper.querySpecification(setQuery);
        Long roleId = query.getRoleId();
        if (roleId != null) {
            specification = specification.and((root, criteriaQuery, builder) -> builder.equal(root.get("roleId"), roleId));
        }
        // Spring Data's findOne with a Specification fails when more than one row matches, so the
        // filters must pin down a single set.
        return resourcesetDao.findOne(specification);
    }

    /**
     * 角色绑定的功能集
     */
    public List<Resourceset> listByRoleId(long roleId) {
        ResourcesetModel.Request.Query query = new ResourcesetModel.Request.Query();
        query.setRoleId(roleId);
        return resourcesetDao.findAll(ResourcesetQueryHelper.querySpecification(query));
    }

    /**
     * 服务包绑定的功能集, status 为 null 时不按状态过滤
     */
    public List<Resourceset> listByServicePackageId(Long servicePackageId, Integer status) {
        // Package-to-resourceset ids are resolved first and then reloaded as entities through the
        // id filter below.
        List<Long> resourcesetIds = resourcesetDao.findResourcesetIdsByPackageIds(Collections.singleton(servicePackageId));
        // Returns early on no ids. This also avoids running an IN predicate over an empty list.
        if (resourcesetIds == null || resourcesetIds.isEmpty()) {
            return Collections.emptyList();
        }
        ResourcesetModel.Request.Query query = new ResourcesetModel.Request.Query();
        query.setStatus(status);
        Specification<Resourceset> specification = ResourcesetQueryHelper.querySpecification(query)
                .and((root, criteriaQuery, builder) -> root.get("resourcesetId").in(resourcesetIds));
        return resourcesetDao.findAll(specification);
    }

    /**
     * 功能集绑定功能; 覆盖模式下解绑不在列表中的功能
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindResources(Resourceset resourceset, ResourcesetModel.Request.BindResources bindResources) {
        // A null request or a null id list leaves every link untouched, even in overwrite mode. An
        // empty list is different: with overwrite it removes all links.
        if (bindResources == null || bindResources.getResourceIds() == null) {
            return;
        }
        List<Long> resourceIds = bindResources.getResourceIds();
        // Links read before the insert. The delete step below works from this snapshot, so rows
        // inserted here are never candidates for deletion.
        List<ResourcesetResourceRel> existRels = resourcesetResourceRelDao.findByResourcesetId(resourceset.getResourcesetId());
        Set<Long> boundResourceIds = existRels.stream().map(ResourcesetResourceRel::getResourceId).collect(Collectors.toSet());
        // Ids already bound are skipped, ids with no resource row are dropped.
        List<ResourcesetResourceRel> insertingRels = resourceIds.stream()
                .filter(Objects::nonNull)
                .distinct()
                .filter(resourceId -> !boundResourceIds.contains(resourceId))
                .filter(resourceDao::existsById)
                .map(resourceId -> {
                    ResourcesetResourceRel rel = new ResourcesetResourceRel();
                    rel.setResourcesetId(resourceset.getResourcesetId());
                    rel.setResourceId(resourceId);
                    return rel;
                }).collect(Collectors.toList());
        if (!insertingRels.isEmpty()) {
            resourcesetResourceRelDao.saveAllAndFlush(insertingRels);
        }
        if (bindResources.isOverwrite()) {
            List<ResourcesetResourceRel> deletingRels = existRels.stream()
                    .filter(rel -> !resourceIds.contains(rel.getResourceId()))
                    .collect(Collectors.toList());
            if (!deletingRels.isEmpty()) {
                logger.info("deleting {} Resourceset-Resource-Rel records of resourceset({})", deletingRels.size(), resourceset.getResourcesetId());
                // deleteAllInBatch issues one bulk delete, without removing the entities one by
                // one.
                resourcesetResourceRelDao.deleteAllInBatch(deletingRels);
            }
        }
    }
}
