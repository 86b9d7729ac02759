/*
 * Manages service API records and their links to resource records (ResourceApiRel rows). Queries
 * build a Specification with ServiceApiQueryHelper and pass it to ServiceApiDao. Save and update
 * copy a request model onto an entity, flush it, then reconcile its resource links through
 * bindResources. That method compares the requested resource ids with the existing links, inserts
 * the missing ones and, when overwrite is set, deletes the rest. Read methods also build lookup
 * maps keyed by URL and request method or by URL, each holding resource codes and skip flags.
 */
package com.calnelor.business.resource.service;

import com.calnelor.api.model.ServiceApiModel;
import com.calnelor.dao.ResourceApiRelDao;
import com.calnelor.dao.ResourceDao;
import com.calnelor.dao.ServiceApiDao;
import com.calnelor.dao.ServiceApiExtendDao;
import com.calnelor.domain.resource.RequestUri;
import com.calnelor.domain.resource.RequestUriAuthz;
import com.calnelor.dto.resource.ServiceApiResourceCodeVo;
import com.calnelor.entity.Resource;
import com.calnelor.entity.ResourceApiRel;
import com.calnelor.entity.ServiceApi;
import com.calnelor.query.ServiceApiQueryHelper;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMethod;

@Service
public class ServiceApiService {

    private static final Logger logger = LoggerFactory.getLogger(ServiceApiService.class);

    private final ServiceApiDao serviceApiDao;
    private final ResourceApiRelDao resourceApiRelDao;
    private final ResourceService resourceService;
    private final ResourceDao resourceDao;
    private final ServiceApiExtendDao serviceApiExtendDao;

    public ServiceApiService(ServiceApiDao serviceApiDao, ResourceApiRelDao resourceApiRelDao, ResourceService resourceService,
                             ResourceDao resourceDao, ServiceApiExtendDao serviceApiExtendDao) {
        this.serviceApiDao = serviceApiDao;
        this.resourceApiRelDao = resourceApiRelDao;
        this.resourceService = resourceService;
        this.resourceDao = resourceDao;
        this.serviceApiExtendDao = serviceApiExtendDao;
    }

    /**
     * Loads the page through the entity graph named "ServiceApi.graph"; the Specification overload
     * below loads without a graph.
     */
    public Page<ServiceApi> page(ServiceApiModel.Request.Query query, Pageable pageable) {
        Specification<ServiceApi> specification = ServiceApiQueryHelper.querySpecification(query);
        return serviceApiDao.findAll(specification, pageable, EntityGraphs.named("ServiceApi.graph"));
    }


    public Page<ServiceApi> page(Specification<ServiceApi> specification, Pageable pageable) {
        return serviceApiDao.findAll(specification, pageable);
    }

    public List<ServiceApi> list(ServiceApiModel.Request.Query query, Sort sort) {
        Specification<ServiceApi> specification = ServiceApiQueryHelper.querySpecification(query);
        return serviceApiDao.findAll(specification, sort);
    }

    public List<ServiceApi> list(Specification<ServiceApi> specification, Sort sort) {
        return serviceApiDao.findAll(specification, sort);
    }

    /**
     * Counts with the same specification that page and list build, so a count matches the number
     * of rows a query returns.
     */
    public long count(ServiceApiModel.Request.Query query) {
        Specification<ServiceApi> specification = ServiceApiQueryHelper.querySpecification(query);

        return serviceApiDao.count(specification);
    }


    /**
     * Any exception rolls back both the entity insert and the link inserts made by bindResources.
     */
    @Transactional(rollbackFor = Exception.class)
    public ServiceApi save(ServiceApiModel.Request.Save model) {
        ServiceApi entity = new ServiceApi();
        BeanUtils.copyProperties(model, entity);
        // Flushed before binding so the entity already has the serviceApiId that the new link rows
        // need.
        entity = serviceApiDao.saveAndFlush(entity);

        bindResources(entity, model.getBindResources());
        return entity;
    }

    @Transactional(rollbackFor = Exception.class)
    public ServiceApi update(long id, ServiceApiModel.Request.Update model) {
        // Fails with IllegalArgumentException before any change when the id is unknown.
        ServiceApi existEntity = findById(id);
        // Blank values such as "  " are set to null for these three text fields, so they count as
        // "not given" in the copy below.
        if (StringUtils.isBlank(model.getServiceApiName())) {
            model.setServiceApiName(null);
        }
        if (StringUtils.isBlank(model.getServiceApiPath())) {
            model.setServiceApiPath(null);
        }
        if (StringUtils.isBlank(model.getServiceApiUrl())) {
            model.setServiceApiUrl(null);
        }
        // 如果更新模型中的字段为null或空字符串，则认为不修改该字段
        BeanUtils.copyProperties(model, existEntity);
        existEntity = serviceApiDao.saveAndFlush(existEntity);
        // A null bindResources or a null id list leaves the existing links unchanged.
        bindResources(existEntity, model.getBindResources());
        return existEntity;
    }


    /**
     * Returns empty for zero matches and the single match for one; two or more matches raise an
     * exception naming the route, path and method.
     */
    public Optional<ServiceApi> findByRouteIdApiUrlMethod(Long routeId, String serviceApiUrl, RequestMethod requestMethod) {
        List<ServiceApi> serviceApis = serviceApiDao.findByRouteIdAndServiceApiUrlAndRequestMethod(routeId, serviceApiUrl, requestMethod);
        if(CollectionUtils.isEmpty(serviceApis)){
            return Optional.empty();
        } else if(serviceApis.size()>1) {
            throw new IllegalArgumentException("路径ID:[" + routeId + "], " +
                    "Path:[" + serviceApiUrl + "], " +
                    "RequestMethod:[" + requestMethod.name() + "]不唯一数据，请先修正数据");
        }
        return Optional.of(serviceApis.get(0));
    }

    public ServiceApi findById(Long id) {
        return serviceApiDao.findById(id).orElseThrow(
                () -> new IllegalArgumentException("未找到实体")
        );
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteById(long id) {
        Optional<ServiceApi> optionalServiceApi = serviceApiDao.findById(id);
        if (!optionalServiceApi.isPresent()) {
            String message = "不存在id:" + id + "的服务接口";
            throw new IllegalArgumentException(message);
        }

        // Deletion is refused while any resource link still references this API.
        long countRel = resourceApiRelDao.countByServiceApiId(id);
        if (countRel > 0) {
            throw new IllegalArgumentException("该服务接口(" + id + ")已经关联资源码不能删除");
        }
        serviceApiDao.deleteById(id);
        resourceApiRelDao.deleteByServiceApiId(id);
    }


    /**
     * 为资源绑定Api
     *
     * @param resourceId    资源ID
     * @param serviceApiId  服务接口ID
     * @param operateUserName 操作用户名
     * @return True：新增了关联记录，False：关联记录已存在
     */
    @Transactional
    public boolean saveResourceApiRel(Long resourceId, Long serviceApiId, String operateUserName) {
        // Both predicates are always present, so the query matches the single pair (serviceApiId,
        // resourceId).
        List<ResourceApiRel> rels = resourceApiRelDao.findAll(new Specification<ResourceApiRel>() {
            @Override
            public Predicate toPredicate(Root<ResourceApiRel> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
                List<Predicate> predicates = Stream.of(
                        builder.equal(root.get("serviceApiId"), serviceApiId),
                        builder.equal(root.get("resourceId"), resourceId)
                ).collect(Collectors.toList());
                if (!predicates.isEmpty()) {
                    query.where(predicates.stream().toArray(Predicate[]::new));
                }
                return query.getRestriction();
            }
        });
        // Inserts only when no link for the pair exists, which prevents duplicate pairs; an
        // existing pair is left as it is and false is returned.
        if (rels.isEmpty()) {
            ResourceApiRel resourceApiRel = new ResourceApiRel();
            resourceApiRel.setResourceId(resourceId);
            resourceApiRel.setServiceApiId(serviceApiId);
            resourceApiRel.setCreateUserName(operateUserName);
            resourceApiRelDao.saveAndFlush(resourceApiRel);
            return true;
        } else {
            return false;
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindResources(long id, ServiceApiModel.Request.BindResources bindResources) {
        ServiceApi serviceApi = findById(id);
        bindResources(serviceApi, bindResources);
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindResources(ServiceApi serviceApi,
                              ServiceApiModel.Request.BindResources bindResources) {
        // A null model or a null id list returns without any change, even when overwrite would
        // apply; an empty list with overwrite deletes every existing link.
        if (bindResources == null) {
            return;
        }
        List<Long> resourceIds = bindResources.getResourceIds();
        if (resourceIds == null) {
            return;
        }
        logger.info("resourceIds = " + resourceIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));

        // The existing links are read once and used for both the insert filter and the delete
        // filter.
        List<ResourceApiRel> existRels = resourceApiRelDao.findByServiceApiId(serviceApi.getServiceApiId());
        logger.info("exist api-resource-rels.size = " + existRels.size());

        // 待插入的关联记录
        Set<ResourceApiRel> insertingRels = resourceIds.stream().filter(
                resourceId -> existRels.stream().map(ResourceApiRel::getResourceId).noneMatch(
                        existId -> existId.equals(resourceId)
                )
        ).map(resourceId -> {
            Optional<Resource> resourceOptional = resourceDao.findById(resourceId);
            if (resourceOptional.isPresent()) {
                ResourceApiRel rel = new ResourceApiRel();
                rel.setResourceId(resourceId);
                rel.setServiceApiId(serviceApi.getServiceApiId());
                return rel;
            } else {
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toSet());
        bindResources(insertingRels);

        // With overwrite, each existing link whose resourceId is not in the requested list is
        // deleted. In the example above, the link to 1 is removed and the link to 2 is kept.
        if (bindResources.isOverwrite()) {
            // 需要删除的关联记录
            existRels.stream().filter(
                    rel -> resourceIds.stream().noneMatch(resourceId -> resourceId.equals(rel.getResourceId()))).forEach(
                    rel -> {
                        logger.info("deleting Resource-Api-Rel record, {}", rel);
                        resourceApiRelDao.deleteById(rel.getId());
                    }
            );
        }
    }

    public List<ResourceApiRel> findResourceApiRelByServiceApiId(Long serviceApiId) {
        return resourceApiRelDao.findByServiceApiId(serviceApiId);
    }

    public List<ResourceApiRel> findResourceApiRelByResourceId(Long resoruceId) {
        return resourceApiRelDao.findByResourceId(resoruceId);
    }

    /**
     * Each link is saved and flushed one at a time; an empty collection does nothing.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindResources(Collection<ResourceApiRel> rels) {
        if (!rels.isEmpty()) {
            rels.forEach(resourceApiRelDao::saveAndFlush);
        }
    }

    public List<ServiceApi> findByRouteId(long routeId) {
        // Builds a query with only routeId set, so the result has that route's APIs under the
        // helper's default conditions.
        ServiceApiModel.Request.Query query = new ServiceApiModel.Request.Query();
        query.setRouteId(routeId);
        Specification<ServiceApi> specification = ServiceApiQueryHelper.querySpecification(query);
        return serviceApiDao.findAll(specification);
    }

    /**
     * Builds one entry per API of the route, keyed by URL and request method. An API with an equal
     * RequestUri replaces the earlier entry in the HashMap.
     */
    public Map<RequestUri, RequestUriAuthz> getRequestUriAndResourceCodesMapByRouteId(long routeId) {
        List<ServiceApi> serviceApis = findByRouteId(routeId);
        Map<RequestUri, RequestUriAuthz> map = new HashMap<>();
        for (ServiceApi serviceApi : serviceApis) {
            RequestUri requestUri = new RequestUri(serviceApi.getServiceApiUrl(), serviceApi.getRequestMethod());
            // Resources without a resource code are dropped, and duplicate codes collapse in the
            // Set.
            List<Resource> resources = resourceService.listByServiceApiId(serviceApi.getServiceApiId());
            Set<String> resourceCodes = resources.stream().map(Resource::getResourceCode).
                    filter(Objects::nonNull).collect(Collectors.toSet());
            // The skip flags are copied from the API as they are, next to its resource codes.
            RequestUriAuthz requestUriAuthz = new RequestUriAuthz(resourceCodes, serviceApi.getSkipAuthentication(), serviceApi.getSkipAuthorization());
            map.put(requestUri, requestUriAuthz);
        }
        return map;
    }





    /**
     * 找到所有跳过授权验证的服务资源
     *
     * @return List
     */
    public List<ServiceApi> findAllSkipAuthorizationServiceApi() {
        // Returns only rows with skipAuthorization set to true and status equal to 1.
        return serviceApiDao.findBySkipAuthorizationEqualsAndStatusEquals(true, 1);
    }

    /**
     * 查询此资源关联的api url
     */
    public List<ServiceApi> findServiceApiUrlsByResourceCode(String resourceCode) {
        // A null or blank code returns a new empty list without querying.
        if(StringUtils.isBlank(resourceCode)){
            return new ArrayList<>(); 
        }
        return serviceApiDao.findServiceApiUrlsByResourceCode(resourceCode);
    }


    @Transactional(rollbackFor = Exception.class)
    public void unbindServiceApiResourceRel(long serviceApiId, long resourceId) {
        // Removes only the link for this exact pair; the API and the resource rows stay.
        resourceApiRelDao.deleteByServiceApiIdAndResourceId(serviceApiId, resourceId);

    }

    /**
     * Groups the rows from the extend DAO by serviceApiUrl, keeping the DAO's order within each
     * group.
     */
    public Map<String, List<ServiceApiResourceCodeVo>> getExactServiceApiResourceMap() {
        List<ServiceApiResourceCodeVo> serviceApiLists = serviceApiExtendDao.getExactServiceApiResourceList();

        //系统接口集合与资源集合的对应关系
        Map<String, List<ServiceApiResourceCodeVo>> map = new HashMap<>(serviceApiLists.size());

        //处理接口与资源集合对应的数组关系
        for (ServiceApiResourceCodeVo item : serviceApiLists) {

            // Gets the group for this URL, or creates it on the URL's first occurrence.
            List<ServiceApiResourceCodeVo> listValue = map.get(item.getServiceApiUrl());

            if (listValue == null) {
                listValue = new ArrayList<>();
                map.put(item.getServiceApiUrl(), listValue);
            }
            listValue.add(item);
        }

        return map;
    }

    public List<ServiceApiResourceCodeVo> getPathVariableServiceApiResourceList() {
        // Returns the DAO's list as it is, without the URL grouping that
        // getExactServiceApiResourceMap applies.
        return serviceApiExtendDao.getPathVariableServiceApiResourceList();

    }
}
