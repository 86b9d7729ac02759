/*
 * Reads, creates, changes and deletes resource codes, and binds service APIs to them. Queries go
 * either to a custom attribute-selecting DAO or to a JPA Specification with the named entity
 * graph, chosen by the query's tuple flag. The query results then pass through
 * fillResourceExtensions, which can attach children, parent names and app names to the entities.
 * The role, package and resource-set lookups each resolve resource set IDs first, then funnel
 * through listByResourcesetIds into list, so they get the same enrichment. The only shared state
 * is the injected DAOs.
 */
package com.calnelor.business.resource.service;

import com.calnelor.api.model.ResourceModel;
import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.bo.ResourceQueryBo;
import com.calnelor.dao.AppDao;
import com.calnelor.dao.ResourceApiRelDao;
import com.calnelor.dao.ResourceCustomizedDao;
import com.calnelor.dao.ResourceDao;
import com.calnelor.dao.ResourceExtendDao;
import com.calnelor.dao.ResourcesetDao;
import com.calnelor.dao.ResourcesetResourceRelDao;
import com.calnelor.dao.ServiceApiDao;
import com.calnelor.dto.resource.ResourceDTO;
import com.calnelor.dto.resource.ResourceServiceApiDTO;
import com.calnelor.dto.resource.ServiceApiRouterDTO;
import com.calnelor.dto.resource.ServicePackageDTO;
import com.calnelor.entity.App;
import com.calnelor.entity.Resource;
import com.calnelor.entity.ResourceApiRel;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ServiceApi;
import com.calnelor.query.ResourceQueryHelper;
import com.calnelor.query.ResourcesetQueryHelper;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 资源码 服务类
 *
 */
@Service
public class ResourceService {
    /**
     * Used by bindApis to record the requested API IDs, how many relations already exist, and each
     * relation it deletes.
     */
    private static final Logger logger = LoggerFactory.getLogger(ResourceService.class);

    private final ResourceDao resourceDao;

    private final ResourcesetDao resourcesetDao;

    private final ResourcesetResourceRelDao resourcesetResourceRelDao;

    private final ResourceApiRelDao resourceApiRelDao;

    private final ServiceApiDao serviceApiDao;

    private final RedisTemplate redisTemplate;

    /**
     * These three DAOs are injected into fields, not through the constructor, so they are still
     * unset while the constructor runs and are only usable after Spring finishes injection.
     */
    @Autowired
    private ResourceExtendDao resourceExtendDao;
    @Autowired
    private ResourceCustomizedDao resourceCustomizedDao;
    @Autowired
    private AppDao appDao;

    /**
     * Takes the other collaborators by constructor injection and keeps them in final fields.
     */
    public ResourceService(
            ResourceDao resourceDao,
            ResourcesetDao resourcesetDao,
            ResourcesetResourceRelDao resourcesetResourceRelDao, ResourceApiRelDao resourceApiRelDao, ServiceApiDao serviceApiDao, RedisTemplate redisTemplate
    ) {
        this.resourceDao = resourceDao;
        this.resourcesetDao = resourcesetDao;
        this.resourcesetResourceRelDao = resourcesetResourceRelDao;
        this.resourceApiRelDao = resourceApiRelDao;
        this.serviceApiDao = serviceApiDao;
        this.redisTemplate = redisTemplate;
    }

    /**
     * 分页查询 资源码
     *
     * @param pageable    分页参数
     * @param query       查询参数
     * @return 资源码 分页数据
     */
    public Page<Resource> page(ResourceModel.Request.Query query, Pageable pageable) {
        Page<Resource> page;
        // With tuple selection, the custom DAO fetches only the requested attributes. Otherwise a
        // Specification is built and the "Resource.graph" entity graph is passed to findAll.
        if (query.isTupleSelection()) {
            page = resourceCustomizedDao.findAttributes(query, pageable);
        } else {
            Specification<Resource> specification = ResourceQueryHelper.querySpecification(query);
            page = resourceDao.findAll(specification, pageable, EntityGraphs.named("Resource.graph"));
        }
        // The entities are enriched in place, so the page returned below already carries children
        // and names.
        fillResourceExtensions(query, page);
        return page;
    }

    /**
     * 查询 资源码 列表
     * @return 资源码 列表数据
     */
    public List<Resource> list(ResourceModel.Request.Query query, Sort sort) {
        List<Resource> list;
        // Same split as page(): attribute-only fetch or full entity query, followed by the same
        // in-place enrichment.
        if(query.isTupleSelection()){
            list = resourceCustomizedDao.findAttributes(query, sort);
        } else {
            Specification<Resource> specification = ResourceQueryHelper.querySpecification(query);
            list = resourceDao.findAll(specification, sort, EntityGraphs.named("Resource.graph"));
        }

        fillResourceExtensions(query, list);
        return list;
    }

    /**
     * Works in up to three passes over the same iterable. The first records names, loads children
     * and collects app IDs. The second sets app names and resolves parents found within the
     * result. The third resolves the remaining parents after one batch lookup. It is invoked by
     * page and by the query-based list.
     */
    private void fillResourceExtensions(ResourceModel.Request.Query query, Iterable<Resource> resources) {
        // A null or empty result needs no extra queries, so the method returns before parsing
        // options.
        if(resources == null || resources.iterator() == null || !resources.iterator().hasNext()){
            return ;
        }

        boolean isFlat = query.isFlat();
        boolean needParentName = false;
        boolean needAppName = false;
        // withExtendParams is a comma-separated, case-insensitive option list. For example,
        // "parentName,APPNAME" turns on both lookups, and unknown tokens are ignored.
        if(StringUtils.isNotBlank(query.getWithExtendParams())){
            String[] withExtendParams = StringUtils.split(query.getWithExtendParams(), ",");
            for(String withExtendParam : withExtendParams) {
                if("parentName".equalsIgnoreCase(withExtendParam)){
                    needParentName = true;
                } else if("appName".equalsIgnoreCase(withExtendParam)){
                    needAppName = true;
                }
            }
        }
        // A flat result with no requested names needs nothing loaded, so this exit avoids all
        // further queries.
        if(isFlat && !needParentName && !needAppName){
            return ;
        }

        // A map left null doubles as a "not requested" flag for the later passes.
        Map<Long, String> resourceNameMap = null;
        Map<Long, String> appNameMap = null;
        if(needParentName){
            resourceNameMap = new HashMap<>();
        }
        Set<Long> appIds = new HashSet<>();
        // The first pass maps each resource's own ID to its name, so a parent that appears in the
        // same result needs no extra query.
        for(Resource resource : resources) {
            if(resourceNameMap != null) {
                resourceNameMap.put(resource.getResourceId(), resource.getResourceName());
            }
            if(!isFlat) {
                // Non-flat mode issues one child query per resource. An empty child list is stored
                // as null rather than an empty list.
                List<Resource> children = resourceDao.findByParentId(resource.getResourceId());
                if(CollectionUtils.isEmpty(children)){
                    resource.setChildren(null);
                }else{
                    resource.setChildren(children);
                }
            }
            appIds.add(resource.getAppId());
        }

        if(needAppName){
            // Collectors.toMap throws IllegalStateException if two returned apps share an appId.
            final List<App> apps = appDao.findAppsByAppIds(appIds);
            appNameMap = apps.stream().collect(Collectors.toMap(App::getAppId, App::getAppName));
        }

        // Entered when at least one of the name lookups was requested.
        if(resourceNameMap != null || appNameMap != null){
            Set<Long> selectingResourceIds = null;
            if(resourceNameMap != null){
                selectingResourceIds = new HashSet<>();
            }
            for(Resource resource : resources) {
                if(appNameMap != null){
                    resource.setAppName(appNameMap.get(resource.getAppId()));
                }
                if(resourceNameMap != null){
                    // Only unnamed resources with a positive parentId are resolved, so null or 0
                    // counts as no parent. Example: resource 12 with parent 5 in this result takes
                    // 5's name now, while a parent 9 outside the result is queued.
                    if(resource.getParentName() == null && resource.getParentId() != null && resource.getParentId() > 0){
                        if(resourceNameMap.containsKey(resource.getParentId())){
                            resource.setParentName(resourceNameMap.get(resource.getParentId()));
                        }else{
                            selectingResourceIds.add(resource.getParentId());
                        }
                    }
                }
            }
            if(resourceNameMap != null){
                if(!selectingResourceIds.isEmpty()){
                    // Loads all queued parent IDs with one query instead of one per resource. The
                    // loop below fills in names, and parents that are still not found keep a null
                    // parentName.
                    final List<Pair<Long, String>> resourceNamePairs = resourceDao.findResourceNamePairsByResourceIds(selectingResourceIds);
                    for(Pair<Long, String> pair : resourceNamePairs) {
                        resourceNameMap.put(pair.getLeft(), pair.getRight());
                    }
                }
                for(Resource resource : resources) {
                    if(resource.getParentName() == null && resource.getParentId() != null && resource.getParentId() > 0 && resourceNameMap.containsKey(resource.getParentId())) {
                        resource.setParentName(resourceNameMap.get(resource.getParentId()));
                    }
                }
            }
        }
    }

    /**
     * 查询 资源码 列表
     *
     * @param specification     动态条件
     * @param sort   排序
     * @return 资源码 列表数据
     */
    public List<Resource> list(Specification<Resource> specification, Sort sort) {
        // Runs the given Specification with the entity graph, but skips fillResourceExtensions, so
        // children and names are not attached.
        return resourceDao.findAll(specification, sort, EntityGraphs.named("Resource.graph"));
    }

    /**
     * 查询资源码
     * @param query 查询参数
     */
    public Optional<Resource> findOne(ResourceModel.Request.Query query){
        Specification<Resource> specification = ResourceQueryHelper.querySpecification(query);
        // Spring Data's findOne(Specification) throws if more than one row matches, so the query
        // should narrow to at most one resource.
        return resourceDao.findOne(specification);
    }

    /**
     * 查询资源码数量
     * @param query 查询参数
     */
    public long count(ResourceModel.Request.Query query){
        Specification<Resource> specification = ResourceQueryHelper.querySpecification(query);
        return  resourceDao.count(specification);
    }

    /**
     * 保存 资源码
     *
     * @param model 资源码
     * @return 保存后的 资源码
     */
    @Transactional(rollbackFor = Exception.class)
    public Resource save(ResourceModel.Request.Save model) {
        // An unset isServicePackage defaults to true. resourceType is set after the copy, so the
        // value 1 wins over anything copied from the model.
        if(null == model.getIsServicePackage()) {
            model.setIsServicePackage(true);
        }
        Resource entity = new Resource();
        BeanUtils.copyProperties(model, entity);
        entity.setResourceType(1);
        return resourceDao.saveAndFlush(entity);
    }

    /**
     * 修改 资源码
     * @param resource  资源码
     * @return 修改后的 资源码
     */
    @Transactional(rollbackFor = Exception.class)
    public Resource update(Resource resource) {
        // The flush runs inside the transaction, so constraint violations surface here and roll
        // back the transaction.
        this.resourceDao.saveAndFlush(resource);
        return resource;
    }

    /**
     * 修改 资源码
     * @param resourceId  resourceId编号
     * @param model 资源码
     * @return 修改后的 资源码
     */
    @Transactional(rollbackFor = Exception.class)
    public Resource update(long resourceId, ResourceModel.Request.Save model) {
        // Throws IllegalArgumentException if the resource is absent, before the model is touched.
        Resource existEntity = findById(resourceId);
        // Blank name and code become null, so a whitespace-only value is never written as is.
        if(StringUtils.isBlank(model.getResourceName())){
            model.setResourceName(null);
        }
        if(StringUtils.isBlank(model.getResourceCode())){
            model.setResourceCode(null);
        }
        BeanUtils.copyProperties(model, existEntity);
        existEntity = resourceDao.saveAndFlush(existEntity);
        return existEntity;
    }

    /**
     * Shared existence check for update, deleteById, append and bindApis. It builds an ID-only
     * query through findOne and throws IllegalArgumentException naming the ID when nothing
     * matches.
     */
    public Resource findById(long resourceId){
        ResourceModel.Request.Query query = new ResourceModel.Request.Query();
        query.setResourceId(resourceId);
        Optional<Resource> resourceOptional = findOne(query);
        return resourceOptional.orElseThrow(() -> new IllegalArgumentException("未找到资源码(" + resourceId + ")"));
    }

    /**
     * 删除 资源码
     * @param resourceId resourceId
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteById( long resourceId ) {
        // Loading first makes a missing ID fail before the two guard counts run.
        Resource resource = findById(resourceId);

        // 要先删除'功能集合'关联关系，才能删除'资源码'
        ResourcesetModel.Request.Query query = new ResourcesetModel.Request.Query();
        query.setResourceId(resourceId);
        Specification<Resourceset> specification = ResourcesetQueryHelper.querySpecification(query);
        // Any linked resource set blocks deletion.
        long resourcesets = resourcesetDao.count(specification);
        if(resourcesets > 0){
            throw new IllegalArgumentException("该资源码(" + resourceId + ")" + "已经关联功能集合不能删除");
        }

        // 要先删除子资源码，才能删除'资源码'
        ResourceModel.Request.Query resourceQuery = new ResourceModel.Request.Query();
        resourceQuery.setParentId(resourceId);
        Specification<Resource> resourceSspecification = ResourceQueryHelper.querySpecification(resourceQuery);
        // Any child blocks deletion, so a tree must be deleted from the leaves upward.
        long resourceChildrenCount = resourceDao.count(resourceSspecification);
        if(resourceChildrenCount > 0){
            throw new IllegalArgumentException("已经创建子资源码");
        }

        // 删除 资源码
        resourceDao.deleteById(resource.getResourceId());
        // 删除 功能集合-资源码 关系
        resourcesetResourceRelDao.deleteByResourceId(resourceId);
    }

    /**
     * 创建子资源码
     * @param parentId 父资源码ID
     * @param model 资源码
     * @return 子资源码实例
     */
    @Transactional(rollbackFor = Exception.class)
    public Resource append( long parentId, ResourceModel.Request.Save model ) {
        // The parent must exist. The child inherits the parent's appId, overriding whatever the
        // model carried.
        Resource parent = findById(parentId);

        if(null == model.getIsServicePackage()) {
            model.setIsServicePackage(true);
        }
        model.setAppId(parent.getAppId());
        // 创建子资源码
        Resource entity = new Resource();
        BeanUtils.copyProperties(model, entity);
        // parentId is set after the copy, so the model cannot attach the child elsewhere.
        entity.setParentId(parentId);
        entity = resourceDao.saveAndFlush(entity);
        return entity;
    }

    /**
     * 修改 资源码 状态
     * @param id ID编号
     * @param status 资源码状态
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long id, int status) {
        // The DAO returns the number of affected rows. A result of 0 means no row has that ID, and
        // the exception then rolls the transaction back.
        int result = resourceDao.updateStatus(id, status);
        if(result <= 0) {
            throw new IllegalArgumentException("找不到资源码(" + id + ")实体");
        }
    }

    /**
     * 根据serviceApiId查询资源列表
     * @param serviceApiId    serviceApiId编号
     * @return 资源码 列表数据
     */
    public List<Resource> listByServiceApiId(long serviceApiId) {
        // Restricts the result to resources whose status is 1.
        ResourceModel.Request.Query query = new ResourceModel.Request.Query();
        query.setServiceApiId(serviceApiId);
        query.setStatus(1);
        return list(query, Sort.unsorted());
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindApis( long resourceId, ResourceModel.Request.BindApis bindApis) {
        // Verifies the resource exists, then delegates to the entity-based overload within this
        // transaction.
        Resource resource = findById(resourceId);
        bindApis(resource, bindApis);
    }

    /**
     * A null request or empty apiIds is a no-op even in overwrite mode, so this path cannot clear
     * all bindings. Example: existing APIs {1,2}, request [2,3,4], where 4 is not a ServiceApi.
     * Only 3 is inserted, and overwrite deletes the relation for 1.
     */
    public void bindApis( Resource resource, ResourceModel.Request.BindApis bindApis) {
        if(bindApis == null){
            return ;
        }
        final List<Long> apiIds = bindApis.getApiIds();
        if(CollectionUtils.isEmpty(apiIds)){
            return ;
        }
        // Null IDs are dropped only from this log line, not from the processing below.
        logger.info("apiIds :{}", apiIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
        // 这个资源码绑定过的API
        List<ResourceApiRel> existRels = resourceApiRelDao.findByResourceId(resource.getResourceId());
        logger.info("exist api-resource-rels.size:{} ", existRels.size());
        Set<ResourceApiRel> insertingRels = apiIds.stream()
                // 取出未创建的关联
                .filter(serviceApiId -> existRels.stream().map(ResourceApiRel::getServiceApiId)
                        .noneMatch(existId -> existId.equals(serviceApiId)))
                .map(serviceApiId -> {
                    // Requires one lookup per new ID. IDs with no ServiceApi row are skipped
                    // silently.
                    Optional<ServiceApi> serviceApiOptional = serviceApiDao.findById(serviceApiId);
                    if(serviceApiOptional.isPresent()) {
                        ResourceApiRel rel = new ResourceApiRel();
                        rel.setResourceId(resource.getResourceId());
                        rel.setServiceApiId(serviceApiId);
                        return rel;
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // This is a self-call through this, so Spring's proxy does not apply that method's
        // @Transactional. The saves run in the caller's transaction, if there is one.
        this.bindApis(insertingRels);

        // 覆盖模式下，删除已创建但不在指定API列表范围内的关联
        if(bindApis.isOverwrite()) {
            existRels.stream().filter(rel -> apiIds.stream()
                    .noneMatch(apiId -> apiId.equals(rel.getServiceApiId())))
                    .forEach(rel -> {
                        logger.info("deleting Resource-Api-Rel record, {}", rel);
                        try {
                            // A failed delete is logged and swallowed, so the remaining deletions
                            // still run.
                            resourceApiRelDao.deleteById(rel.getId());
                        } catch (Exception e){
                            logger.warn(e.getMessage(), e);
                        }
                    });
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindApis(Collection<ResourceApiRel> rels) {
        // Saves and flushes each relation one at a time, so a constraint failure surfaces on the
        // offending row.
        if(!rels.isEmpty()) {
            for (ResourceApiRel rel : rels) {
                resourceApiRelDao.saveAndFlush(rel);
            }
        }
    }

    /**
     * 根据功能集合ID查询资源列表
     * @param resourcesetId  功能集合ID
     * @param status 资源码状态
     * @return 资源码 列表数据
     */
    public List<Resource> listByResourcesetId(long resourcesetId, Integer status) {
        // Passes status through as given, so it may be null.
        ResourceModel.Request.Query query = new ResourceModel.Request.Query();
        query.setResourcesetId(resourcesetId);
        query.setStatus(status);
        return list(query, Sort.unsorted());
    }

    /**
     * 分页查询 资源码
     * @return 资源码 分页数据
     */
    public Page<ResourceDTO> pagingBy(Pageable pageable, ResourceQueryBo queryBo) {
        // Delegates the paging query to the extension DAO with no further processing.
        return resourceExtendDao.pagingBy(pageable, queryBo);
    }

    public Page<ResourceServiceApiDTO> pagingByServiceApi(Pageable pageable, ResourceQueryBo queryBo) {
        return resourceExtendDao.pagingByServiceApi(pageable, queryBo);
    }

    /**
     * 查询接口路由匹配列表
     * @return 资源码 列表数据
     */
    public List<ServiceApiRouterDTO> findRouteList() {
        return resourceExtendDao.findRouteAll();
    }

    /**
     * Zero matches gives an empty Optional, one gives the match, and more than one throws
     * IllegalArgumentException naming the appId and code.
     */
    public Optional<Resource> findByAppIdResourceCode(Long appId, String resourceCode){
        final List<Resource> resourceList = resourceDao.findByAppIdAndResourceCode(appId, resourceCode);
        if(resourceList.isEmpty()){
            return Optional.empty();
        }else if (resourceList.size() > 1) {
            throw new IllegalArgumentException("【" + appId + "】,【" + resourceCode + "】资源码数据存在不唯一记录");
        }else{
            return Optional.of(resourceList.get(0));
        }
    }

    /**
     * 根据roleId查询资源列表
     * @param roleId    roleId编号
     * @return 资源码 列表数据
     */
    public List<Resource> listByRoleId(long roleId, Set<String> attributes) {
        // Only resources with status 1 are returned. The attribute set is handed to the query,
        // which list then processes.
        ResourceModel.Request.Query query = new ResourceModel.Request.Query();
        query.setRoleId(roleId);
        query.setStatus(1);
        query.setAttributes(attributes);
        return list(query, Sort.unsorted());
    }

    /**
     * 根据resourcesetId查询资源列表
     * @param resourcesetIds    resourcesetIds编号列表
     * @return 资源码 列表数据
     */
    public List<Resource> listByResourcesetIds(Collection<Long> resourcesetIds) {
        // A null or empty input returns an immutable empty list without querying.
        if(resourcesetIds == null || resourcesetIds.isEmpty()) {
            return Collections.emptyList();
        }
        ResourceModel.Request.Query query = new ResourceModel.Request.Query();
        query.setResourcesetIds(resourcesetIds);
        query.setStatus(1);
        return list(query, Sort.unsorted());
    }

    /**
     * 根据resourcesetId查询资源列表
     * @param resourcesetIds    resourcesetIds编号列表
     * @return 资源码 列表数据
     */
    public List<Resource> listByResourcesetIds(Collection<Long> resourcesetIds, Set<String> attributes) {
        // Same short-circuit as the overload above. The attributes are also passed into the query.
        if(resourcesetIds == null || resourcesetIds.isEmpty()) {
            return Collections.emptyList();
        }
        ResourceModel.Request.Query query = new ResourceModel.Request.Query();
        query.setResourcesetIds(resourcesetIds);
        query.setAttributes(attributes);
        query.setStatus(1);
        return list(query, Sort.unsorted());
    }
    /**
     * 查询用户(个人)的资源
     * @param userId      用户ID
     * @return 资源码 列表数据
     */

    public List<ResourceDTO> getUserRoleResourceCode(Long userId){

      // Delegates directly to the extension DAO.
      return resourceExtendDao.getUserRoleResourceCode(userId);
    }

    /**
     * 查询用户(协同单位信息)的资源
     * @param userId      用户ID
     * @param appId       应用ID
     * @return 资源码 列表数据
     */
    public List<ResourceDTO> getUserCompanyResourceCode(Long userId,Long appId){

         // Works in two steps: service packages for the user and app, then resources for those
         // package IDs. No packages returns an empty list without the second query.
         List<ServicePackageDTO> servicePackageDTOList= resourceExtendDao.getServicePackIdByUserIdAndAppId(userId,appId);
         if(CollectionUtils.isNotEmpty(servicePackageDTOList)) {
            List<Long> servicePackageIdList = servicePackageDTOList.stream().map(ServicePackageDTO::getServicePackageId)
                    .collect(Collectors.toList());
             return resourceExtendDao.getUserCompanyResourceByPackageIdList(servicePackageIdList);
         }
        return Collections.emptyList();

    }




    /**
     * 根据roleId查询资源列表
     * @param roleIds    roleId编号列表
     * @return 资源码 列表数据
     */
    public List<Resource> listByRoleIds(Collection<Long> roleIds) {
        if(roleIds == null || roleIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Role IDs resolve to resource set IDs. If none are found, listByResourcesetIds returns an
        // empty list without querying resources.
        List<Long> resourcesetIds = resourcesetDao.findResourcesetIdsByRoleIds(roleIds);
        return listByResourcesetIds(resourcesetIds);
    }

    /**
     * 根据roleId查询资源列表
     * @param roleIds    roleId编号列表
     * @return 资源码 列表数据
     */
    public List<Resource> listByRoleIds(Collection<Long> roleIds, Set<String> attributes) {
        if(roleIds == null || roleIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Same resolution as above, forwarding the attribute set.
        List<Long> resourcesetIds = resourcesetDao.findResourcesetIdsByRoleIds(roleIds);
        return listByResourcesetIds(resourcesetIds, attributes);
    }

    /**
     * 根据packageIds查询资源列表
     * @param packageIds   list
     * @return 资源码 列表数据
     */
    public List<Resource> listByPackageIds(Collection<Long> packageIds) {
        if(packageIds == null || packageIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Package IDs resolve to resource set IDs. An empty resolution short-circuits in
        // listByResourcesetIds.
        List<Long> resourcesetIds = resourcesetDao.findResourcesetIdsByPackageIds(packageIds);
        return listByResourcesetIds(resourcesetIds);
    }

    /**
     * 根据packageIds查询资源列表
     * @param packageIds   list
     * @return 资源码 列表数据
     */
    public List<Resource> listByPackageIds(Collection<Long> packageIds, Set<String> attributes) {
        if(packageIds == null || packageIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Same resolution as above, forwarding the attribute set to the query.
        List<Long> resourcesetIds = resourcesetDao.findResourcesetIdsByPackageIds(packageIds);
        return listByResourcesetIds(resourcesetIds, attributes);
    }
}
