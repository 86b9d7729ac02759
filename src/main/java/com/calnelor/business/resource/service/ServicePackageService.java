/*
 * Manages service packages: paged and listed queries, creation and update, status changes,
 * deletion, the bindings between a package and its resourcesets, and a
 * package–resourceset–resource tree. Query methods build a JPA Specification from the request
 * query through ServicePackageQueryHelper and fetch entities from ServicePackageDao. They then
 * decorate each entity in place with its resourcesets and, when asked, its app name. Binding
 * changes are stored as ServiceResourcesetRel rows, and deletion also clears company relations
 * once the status and company-binding checks pass. The tree is fetched in three DAO round trips,
 * flattened into one list, and rebuilt by parent key.
 */
package com.calnelor.business.resource.service;

import com.google.common.base.Joiner;
import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.bo.ServicePackageQueryBo;
import com.calnelor.dao.AppDao;
import com.calnelor.dao.CompanyServiceRelDao;
import com.calnelor.dao.ResourcesetDao;
import com.calnelor.dao.RoleResourcesetRelDao;
import com.calnelor.dao.ServicePackageDao;
import com.calnelor.dao.ServicePackageExtendDao;
import com.calnelor.dao.ServiceResourcesetRelDao;
import com.calnelor.domain.TreeNode;
import com.calnelor.dto.resource.ServicePackageDTO;
import com.calnelor.dto.resource.ServicePackageResourceSetDTO;
import com.calnelor.entity.App;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.ServiceResourcesetRel;
import com.calnelor.query.ServicePackageQueryHelper;

import io.geewit.core.utils.reflection.BeanUtils;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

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

@Service
public class ServicePackageService {
    private static final Logger logger = LoggerFactory.getLogger(ServicePackageService.class);
    private final ServiceResourcesetRelDao serviceResourcesetRelDao;
    private final ServicePackageDao servicePackageDao;
    private final ResourcesetDao resourcesetDao;
    private final CompanyServiceRelDao companyServiceRelDao;
    private final ResourcesetService resourcesetService;
    private final ServicePackageExtendDao servicePackageExtendDao;
    private final RoleResourcesetRelDao roleResourcesetRelDao;
    private final AppDao appDao;

    /**
     * Spring injects all eight collaborators through this constructor, and the final fields keep
     * them fixed for the bean's lifetime.
     */
    public ServicePackageService(ServicePackageDao servicePackageDao
            , ServiceResourcesetRelDao serviceResourcesetRelDao
            , ResourcesetDao resourcesetDao
            , CompanyServiceRelDao companyServiceRelDao
            , ResourcesetService resourcesetService
            , ServicePackageExtendDao servicePackageExtendDao
            , RoleResourcesetRelDao roleResourcesetRelDao
            , AppDao appDao) {
        this.servicePackageDao = servicePackageDao;
        this.serviceResourcesetRelDao = serviceResourcesetRelDao;
        this.resourcesetDao = resourcesetDao;
        this.companyServiceRelDao = companyServiceRelDao;
        this.resourcesetService = resourcesetService;
        this.servicePackageExtendDao = servicePackageExtendDao;
        this.roleResourcesetRelDao = roleResourcesetRelDao;
        this.appDao = appDao;
    }

    /**
     * Each package on the page gets its resourcesets loaded with the query's status filter, one
     * service call per package, before extensions are filled. If the query also asks for
     * "resourcesets", that step replaces the set with the status-1 resourcesets whenever that list
     * is non-empty.
     */
    public Page<ServicePackage> page(ServicePackageModel.Request.Query query, Pageable pageable) {
        Specification<ServicePackage> specification = ServicePackageQueryHelper.querySpecification(query);
        Page<ServicePackage> page = servicePackageDao.findAll(specification, pageable);
        // 查询绑定的功能集合
        for (ServicePackage servicePackage : page) {
            List<Resourceset> resourcesets = resourcesetService.listByServicePackageId(servicePackage.getServicePackageId(), query.getStatus());
            servicePackage.setResourcesets(new HashSet<>(resourcesets));
        }
        fillServicePackageExtensions(query, page);
        return page;
    }

    public List<ServicePackage> list(Specification<ServicePackage> specification, Sort sort) {
        return servicePackageDao.findAll(specification, sort);
    }

    /**
     * Unlike page, this variant does not preload resourcesets per package; they are attached only
     * when the query's extension parameters ask for them.
     */
    public List<ServicePackage> list(ServicePackageModel.Request.Query query, Sort sort) {
        Specification<ServicePackage> specification = ServicePackageQueryHelper.querySpecification(query);
        List<ServicePackage> list = servicePackageDao.findAll(specification, sort);
        fillServicePackageExtensions(query, list);
        return list;
    }

    /**
     * 填充服务包的扩展信息: 应用名称、绑定功能信息
     */
    private void fillServicePackageExtensions(ServicePackageModel.Request.Query query, Iterable<ServicePackage> servicePackages) {
        if (servicePackages == null || servicePackages.iterator() == null || !servicePackages.iterator().hasNext()) {
            return;
        }
        // The comma-separated withExtendParams tokens are matched case-insensitively but not
        // trimmed, so "appName,resourcesets" turns on both flags while "appName, resourcesets"
        // turns on only appName.
        boolean needAppName = false;
        boolean needResourcesets = false;
        if (StringUtils.isNotBlank(query.getWithExtendParams())) {
            String[] withExtendParams = StringUtils.split(query.getWithExtendParams(), ",");
            for (String withExtendParam : withExtendParams) {
                if ("appName".equalsIgnoreCase(withExtendParam)) {
                    needAppName = true;
                }
                if ("resourcesets".equalsIgnoreCase(withExtendParam)) {
                    needResourcesets = true;
                }
            }
        }
        if (needAppName || needResourcesets) {
            Map<Long, String> appNameMap;
            if (needAppName) {
                // App ids go into a set so that each app is requested once, in a single DAO call,
                // and the result becomes an app id to app name map.
                Set<Long> appIds = new HashSet<>();
                for (ServicePackage servicePackage : servicePackages) {
                    appIds.add(servicePackage.getAppId());
                }
                List<App> apps = appDao.findAppsByAppIds(appIds);
                appNameMap = apps.stream().collect(Collectors.toMap(App::getAppId, App::getAppName));
            } else {
                appNameMap = Collections.emptyMap();
            }
            for (ServicePackage servicePackage : servicePackages) {
                // When names were not requested or no app was found, the map is empty and existing
                // appName values are left untouched; with a non-empty map, a package whose app is
                // missing from it gets null.
                if (appNameMap != null && !appNameMap.isEmpty()) {
                    servicePackage.setAppName(appNameMap.get(servicePackage.getAppId()));
                }
                if (needResourcesets) {
                    // Here the status filter is fixed at 1 whatever the query says, and an empty
                    // result keeps whatever resourcesets the entity already had.
                    List<Resourceset> resourcesets = resourcesetService.listByServicePackageId(servicePackage.getServicePackageId(), 1);
                    if (resourcesets == null || resourcesets.isEmpty()) {
                        // ignore
                    } else {
                        servicePackage.setResourcesets(new HashSet<>(resourcesets));
                    }
                }
            }
        }
    }

    public Optional<ServicePackage> findOne(ServicePackageModel.Request.Query query) {
        Specification<ServicePackage> specification = ServicePackageQueryHelper.queryOneSpecification(query);
        return servicePackageDao.findOne(specification);

    }

    public long count(ServicePackageModel.Request.Query query) {
        // count uses the same single-record specification as findOne, not the one that page and
        // list build.
        Specification<ServicePackage> specification = ServicePackageQueryHelper.queryOneSpecification(query);
        return servicePackageDao.count(specification);
    }

    @Transactional(rollbackFor = Exception.class)
    public ServicePackage create(ServicePackageModel.Request.Save model) {
        ServicePackage entity = new ServicePackage();
        BeanUtils.copyProperties(model, entity);
        // saveAndFlush writes the row at once and returns the managed entity, whose
        // servicePackageId is then used for the binding rows; a null bind request leaves the new
        // package unbound.
        entity = servicePackageDao.saveAndFlush(entity);
        if (model.getBindResourceSets() != null) {
            bindResourceSets(entity, model.getBindResourceSets());
        }
        return entity;
    }

    @Transactional(rollbackFor = Exception.class)
    public ServicePackage update(long servicePackageId, ServicePackageModel.Request.Save model) {
        // findById throws IllegalArgumentException for an unknown id, which rolls the transaction
        // back before anything changes.
        ServicePackage existEntity = findById(servicePackageId);
        // Blank code and name become null, so the property copy below handles whitespace-only
        // input exactly as it handles an absent value.
        if (StringUtils.isBlank(model.getServicePackageCode())) {
            model.setServicePackageCode(null);
        }
        if (StringUtils.isBlank(model.getServicePackageName())) {
            model.setServicePackageName(null);
        }
        BeanUtils.copyProperties(model, existEntity);
        existEntity = servicePackageDao.saveAndFlush(existEntity);
        // Bindings change only when a bind request is present; with overwrite set, bindings
        // missing from its id list are removed.
        if (model.getBindResourceSets() != null) {
            bindResourceSets(existEntity, model.getBindResourceSets());
        }
        return existEntity;
    }

    @Transactional(rollbackFor = Exception.class)
    public void unBindResourceSets(Long servicePackageId,Long resourceSetId) {
        // Only the first matching relation is deleted. A missing binding and a failed delete both
        // surface as IllegalArgumentException, the latter without the original cause.
        List<ServiceResourcesetRel> rels = serviceResourcesetRelDao.findByServicePackageIdAndResourcesetId(servicePackageId,resourceSetId);
        if (CollectionUtils.isEmpty(rels)) {
            throw new IllegalArgumentException("服务包与功能未绑定");
        }
        try {
            serviceResourcesetRelDao.delete(rels.get(0));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("解绑数据失败");
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindResourceSets(ServicePackage servicePackage, ServicePackageModel.Request.BindResourceSets bindResourceSets) {
        if (bindResourceSets == null) {
            return;
        }
        // A null request or a null id list means no change, even when overwrite is set; an empty
        // list with overwrite, by contrast, removes every existing binding.
        List<Long> bindResourcesetIds = bindResourceSets.getResourcesetIds();
        if (bindResourcesetIds == null) {
            return;
        }

        logger.info("bindResourcesetIds = " + bindResourcesetIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
        // Existing relations are read once before any insert, so both the already-bound filter and
        // the overwrite deletion compare against the state on entry.
        List<ServiceResourcesetRel> rels = serviceResourcesetRelDao.findByServicePackageId(servicePackage.getServicePackageId());
        logger.info("exist sericepackage-resourceset-rels.size = " + rels.size());
        // Null ids and already-bound ids are skipped, and an id with no Resourceset row is dropped
        // silently. Duplicate ids in the request are not merged, so [3, 3] for a package without 3
        // yields two new rows.
        List<ServiceResourcesetRel> insertingRels = bindResourcesetIds.stream()
                .filter(Objects::nonNull)
                .filter(resourcesetId -> rels.stream().map(ServiceResourcesetRel::getResourcesetId).noneMatch(resourcesetDtoId -> resourcesetDtoId.equals(resourcesetId)))
                .map(resourcesetId -> {
                    Optional<Resourceset> resourceOptional = resourcesetDao.findById(resourcesetId);
                    if (resourceOptional.isPresent()) {
                        ServiceResourcesetRel rel = new ServiceResourcesetRel();
                        rel.setResourcesetId(resourcesetId);
                        rel.setServicePackageId(servicePackage.getServicePackageId());
                        return rel;
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        bindResourceSets(insertingRels);
        // With existing bindings {1, 2} and request [2, 3] plus overwrite, 3 is inserted if it
        // exists, 2 is kept, and 1 is deleted because the request lacks it. Each failed delete is
        // logged and skipped so the remaining deletes still run.
        if (bindResourceSets.isOverwrite()) {
            rels.stream()
                    .filter(rel -> !bindResourcesetIds.contains(rel.getResourcesetId()))
                    .forEach(rel -> {
                        logger.info("deleting Service-Resourceset-Rel record, {}", rel);
                        try {
                            serviceResourcesetRelDao.deleteById(rel.getId());
                        } catch (Exception e) {
                            logger.warn(e.getMessage(), e);
                        }
                    });
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindResourceSets(Collection<ServiceResourcesetRel> rels) {
        // A null or empty collection writes nothing.
        if (!CollectionUtils.isEmpty(rels)) {
            // Each row is written and flushed on its own.
            rels.forEach(serviceResourcesetRelDao::saveAndFlush);
        }
    }

    public ServicePackage findById(long servicePackageId) {
        // An unknown id raises IllegalArgumentException; otherwise resourcesets are loaded with a
        // null status filter, and null entries are dropped while collecting into a set.
        ServicePackage servicePackage = servicePackageDao.findById(servicePackageId).orElseThrow(() -> new IllegalArgumentException("未找到实体"));
        if (servicePackage != null) {
            List<Resourceset> resourcesets = resourcesetService.listByServicePackageId(servicePackageId, null);
            servicePackage.setResourcesets(resourcesets.stream().filter(Objects::nonNull).collect(Collectors.toSet()));
        }
        return servicePackage;
    }


    @Transactional(rollbackFor = Exception.class)
    public void deleteById(long servicePackageId) {
        // The package is looked up through an inline equality specification on servicePackageId;
        // the intersection cast makes the lambda Serializable as well as a Specification.
        Optional<ServicePackage> optionalServicePackage = servicePackageDao.findOne((Specification<ServicePackage> & Serializable) (root, query1, builder) -> builder.equal(root.get("servicePackageId"), servicePackageId));
        if (!optionalServicePackage.isPresent()) {
            throw new IllegalArgumentException("错误的服务包id");
        }
        ServicePackage servicePackage = optionalServicePackage.get();
        // Only a status of exactly 1 blocks deletion; a null or any other status lets it proceed.
        if (servicePackage.getStatus() != null && servicePackage.getStatus() == 1) {
            throw new IllegalArgumentException("禁用的服务包才可以被删除");
        }
        // Any company relation that references the package blocks deletion, so the company
        // relation delete below only runs when this count was zero.
        long count = companyServiceRelDao.countByServicePackageId(servicePackageId);
        if (count > 0) {
            throw new IllegalArgumentException("该服务包已经绑定过公司服务包不能删除");
        }
        // The three deletes share one transaction; any exception is logged and rethrown, and
        // because rollbackFor covers Exception the whole removal is undone.
        try {
            servicePackageDao.deleteById(servicePackageId);
            serviceResourcesetRelDao.deleteByPackageId(servicePackageId);
            companyServiceRelDao.deleteByPackageId(servicePackageId);
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            throw e;
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long servicePackageId, int status) {
        Optional<ServicePackage> optionalServicePackage = servicePackageDao.findById(servicePackageId);
        if (!optionalServicePackage.isPresent()) {
            throw new IllegalArgumentException("错误的服务包id");
        }
        ServicePackage servicePackage = optionalServicePackage.get();
        // The status is stored as given with no range check, and deleteById later compares this
        // stored value against 1.
        servicePackage.setStatus(status);
        servicePackageDao.saveAndFlush(servicePackage);
    }
    public boolean saveResourcesetRel(Long servicePackageId,Long resourcesetId,String operateUserName){
        List<ServiceResourcesetRel> list= serviceResourcesetRelDao.findAll(new Specification<ServiceResourcesetRel>() {
            @Override
            public Predicate toPredicate(Root<ServiceResourcesetRel> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
                List<Predicate> predicates = new ArrayList<>();
                predicates.add(builder.equal(root.get("servicePackageId"),servicePackageId));
                predicates.add(builder.equal(root.get("resourcesetId"),resourcesetId));
                // The list always holds both predicates, so query.where applies their conjunction
                // and getRestriction hands that back as the result of toPredicate.
                if(!predicates.isEmpty()){
                    query.where(predicates.stream().toArray(Predicate[]::new));
                }
                return query.getRestriction();
            }
        });
        if(list.isEmpty()){
            ServiceResourcesetRel serviceResourcesetRel =new ServiceResourcesetRel();
            serviceResourcesetRel.setServicePackageId(servicePackageId);
            serviceResourcesetRel.setResourcesetId(resourcesetId);
            serviceResourcesetRel.setCreateUserName(operateUserName);
            serviceResourcesetRelDao.saveAndFlush(serviceResourcesetRel);
            return false;
        }
        return true;
    }

    public Page<ServicePackage> page(long tenantId, ServicePackageModel.Request.Query query, Pageable pageable) {
        // The tenant id is written into the caller's own query object, so the caller sees it
        // changed afterwards; the rest mirrors the tenant-free page.
        query.setTenantId(tenantId);
        Specification<ServicePackage> specification = ServicePackageQueryHelper.querySpecification(query);
        Page<ServicePackage> page = servicePackageDao.findAll(specification, pageable);
        // 查询绑定的功能集合
        for (ServicePackage servicePackage : page) {
            List<Resourceset> resourcesets = resourcesetService.listByServicePackageId(servicePackage.getServicePackageId(), query.getStatus());
            servicePackage.setResourcesets(new HashSet<>(resourcesets));
        }
        fillServicePackageExtensions(query, page);
        return page;
    }

    public List<ServicePackage> listByTenantIdAndCompanyId(long tenantId, long companyId) {
        ServicePackageModel.Request.Query query = new ServicePackageModel.Request.Query();
        query.setTenantId(tenantId);
        query.setCompanyId(companyId);
        // Only packages with status 1 for this tenant and company are returned, unsorted and
        // without resourcesets or extension data.
        query.setStatus(1);
        Specification<ServicePackage> specification = ServicePackageQueryHelper.querySpecification(query);
        return servicePackageDao.findAll(specification);
    }

    /**
     * Both paging methods pass paging and filtering straight to ServicePackageExtendDao with no
     * further processing.
     */
    public Page<ServicePackageResourceSetDTO> pagingByResourceSet(Pageable pageable, ServicePackageQueryBo queryBo) {
        return servicePackageExtendDao.pagingByResourceSet(pageable, queryBo);
    }

    public Page<ServicePackageDTO> pagingBy(Pageable pageable, ServicePackageQueryBo queryBo) {
        return servicePackageExtendDao.pagingBy(pageable, queryBo);
    }

    public List<TreeNode> tree(Long tenantId, ServicePackageModel.Request.Query query) {

        // Each DAO call feeds the next: package node keys select resourceset nodes, whose keys
        // select resource nodes. If any level comes back empty, the whole tree is empty, even when
        // earlier levels had rows.
        List<TreeNode> packageNodes = servicePackageDao.treePackageNodeList(tenantId, query);

        if (CollectionUtils.isEmpty(packageNodes)) {
            return Collections.emptyList();
        }
        List<Long> packageIds = packageNodes.stream().map(node -> node.getKey()).collect(Collectors.toList());
        List<TreeNode> resourcesetNodes = servicePackageDao.treeResourcesetNodeList(packageIds);
        if (CollectionUtils.isEmpty(resourcesetNodes)) {
            return Collections.emptyList();
        }

        Set<Long> resourcesetIds = resourcesetNodes.stream().map(pack -> pack.getKey()).collect(Collectors.toSet());

        List<TreeNode> resourceNodes = servicePackageDao.treeResourceNodeList(resourcesetIds);
        if (CollectionUtils.isEmpty(resourceNodes)) {
            return Collections.emptyList();
        }

        // The three levels are merged into one flat list sized up front; the hierarchy is
        // recovered only from parentKey links in the recursive pass.
        int treeNodeSize = packageNodes.size() + resourcesetNodes.size() + resourceNodes.size();
        List<TreeNode> treeNodes = new ArrayList<>(treeNodeSize);
        treeNodes.addAll(packageNodes);
        treeNodes.addAll(resourcesetNodes);
        treeNodes.addAll(resourceNodes);

        // Top-level nodes are those whose parentKey equals "PG_0", and the root path starts as the
        // empty string.
        treeNodes = markResoruceTreeRecursiveCall(treeNodes, "PG_0", "");
        return treeNodes;
    }

    /**
     * Gathers the children of parentKey by scanning the whole flat list on every call. RESOURCE
     * nodes are leaves; every other node recurses with its own id as the next parent key.
     */
    private List<TreeNode> markResoruceTreeRecursiveCall(List<TreeNode> treeNodes, String parentKey, String parentPath) {
        if (CollectionUtils.isEmpty(treeNodes)) {
            return Collections.emptyList();
        }

        List<TreeNode> nodes = new ArrayList<>();
        for (TreeNode treeNode : treeNodes) {
            if (parentKey.equals(treeNode.getParentKey())) {
                if ("RESOURCE".equals(treeNode.getType())) {
                    // At the root parentPath is "", so node "7" gets path "||7" and its child "12"
                    // gets "||7||12".
                    String targetPath = setResourcePath(parentPath, treeNode.getId());
                    treeNode.setPath(targetPath);
                    nodes.add(treeNode);
                } else {
                    String targetPath = setResourcePath(parentPath, treeNode.getId());
                    List<TreeNode> children = markResoruceTreeRecursiveCall(treeNodes, treeNode.getId(), targetPath);
                    treeNode.setChildren(children);
                    treeNode.setPath(targetPath);
                    // 没有子节点的服务包不加入树
                    if (!"SERVICE_PACKAGE".equals(treeNode.getType()) || !CollectionUtils.isEmpty(children)) {
                        nodes.add(treeNode);
                    }
                }
            }
        }
        // Ids compare as strings, so "10" sorts before "9".
        nodes.sort(Comparator.comparing(TreeNode::getId));
        return nodes;
    }

    /**
     * Builds the same shape from maps keyed by node id rather than a flat list. Packages with no
     * entry in resourceSetNodeMap are skipped, and each kept package's resourcesets get a path
     * under the package path and resource children sorted by id.
     */
    private List<TreeNode> markResoruceTree(List<TreeNode> packageNodes
            , Map<String, Set<TreeNode>> resourceSetNodeMap
            , Map<String, Set<TreeNode>> resourceMap) {
        if (CollectionUtils.isEmpty(packageNodes)) {
            return Collections.EMPTY_LIST;
        }
        List<TreeNode> treeNodes = new ArrayList<>(packageNodes.size());
        for (TreeNode packageNode : packageNodes) {
            if (!resourceSetNodeMap.containsKey(packageNode.getId())) {
                continue;
            }
            String targetPath = setResourcePath("", packageNode.getId());
            packageNode.setPath(targetPath);
            Set<TreeNode> resourceSetNodesSource = resourceSetNodeMap.get(packageNode.getId());
            List<TreeNode> resourceSetNodes = new ArrayList<>(resourceSetNodesSource.size());
            for (TreeNode resourceSetNode : resourceSetNodesSource) {
                String resourceSetPath = setResourcePath(targetPath, resourceSetNode.getId());
                Set<TreeNode> resoureNodes = resourceMap.get(resourceSetNode.getId());
                List<TreeNode> resourceNodeList = setResources(resoureNodes, resourceSetPath);
                resourceSetNode.setChildren(resourceNodeList);
                resourceSetNode.setPath(resourceSetPath);
                resourceSetNodes.add(resourceSetNode);
            }
            resourceSetNodes.sort(Comparator.comparing(TreeNode::getId));
            packageNode.setChildren(resourceSetNodes);
            treeNodes.add(packageNode);
        }
        return treeNodes;
    }

    /**
     * Returns the nodes sorted by id, or an empty list for a null or empty set.
     */
    private List<TreeNode> setResources(Set<TreeNode> treeNodes, String resourceSetPath) {
        if (CollectionUtils.isEmpty(treeNodes)) {
            return Collections.EMPTY_LIST;
        }
        return treeNodes.stream().map(e -> {
            setResourcePath(resourceSetPath, e.getId());
            return e;
        }).sorted(Comparator.comparing(TreeNode::getId)).collect(Collectors.toList());
    }

    /**
     * Guava's Joiner with skipNulls joins the parts with "||" and drops a null part: (null, "5")
     * gives "5", ("", "5") gives "||5", and ("||1", "5") gives "||1||5".
     */
    private String setResourcePath(String path, String id) {
        return Joiner.on("||").skipNulls().join(path, id);
    }

    public Optional<ServicePackage> findByServicePackageCode(String servicePackageCode) {
        // No row gives an empty Optional; more than one row with the code raises
        // IllegalArgumentException instead of picking one.
        List<ServicePackage> servicePackageList = servicePackageDao.findByServicePackageCode(servicePackageCode);
        if(CollectionUtils.isEmpty(servicePackageList)){
            return Optional.empty();
        }
        if (servicePackageList.size() > 1 ) {
            throw new IllegalArgumentException("【"+servicePackageCode+"】产品服务包数据存在不唯一记录");
        }
        return Optional.of(servicePackageList.get(0));
    }

    public Map<Long, List<ServicePackage>> listByTenantId(Long tenantId) {

        if (tenantId == null || tenantId <= 0) {
            throw new IllegalArgumentException("租户id不能为空或不大于0");
        }

        List<CompanyServiceRel> rels = companyServiceRelDao.findRelsByTenantId(tenantId);

        Map<Long, List<ServicePackage>> companyPackagesMap = new HashMap<>();

        // Relations are grouped by company id in the order the DAO returns them, so a package
        // reached through two relations of one company appears twice. The map is a HashMap, so
        // company order is unspecified.
        for (CompanyServiceRel rel : rels) {
            List<ServicePackage> companyPackages = companyPackagesMap.getOrDefault(rel.getCompanyId(), new ArrayList<ServicePackage>());
            companyPackages.add(rel.getServicePackage());
            companyPackagesMap.put(rel.getCompanyId(), companyPackages);

        }
        return companyPackagesMap;
    }



    public Map<Long, Boolean> validResourcesetsBound(long packageId, Set<Long> resourcesetIdSet) {

        List<Long> existRresourcesetIds = serviceResourcesetRelDao.findResourcesetIdByServicePackageId(packageId);

        // Keeps only the requested ids that are not currently bound to the package; with bound {1,
        // 2} and input {2, 3} the result is {3}.
        Set<Long> deletingResourcesetIds = resourcesetIdSet.stream().filter(id -> existRresourcesetIds.stream().noneMatch(existId -> id.equals(existId))).collect(Collectors.toSet());

        // Each returned row carries "resourcesetId" and "cnt" as BigInteger values, which are
        // unboxed to long below.
        List<Map<String, Object>> pairs = roleResourcesetRelDao.countResourcesetsWereBoundByRole(packageId, deletingResourcesetIds);

        // Each row maps its resourceset id to whether cnt is above zero. Ids with no row are
        // absent from the map, and two rows with the same id would make toMap throw
        // IllegalStateException.
        return pairs.stream().collect(Collectors.toMap(pair -> ((BigInteger) pair.get("resourcesetId")).longValue(), pair -> ((BigInteger) pair.get("cnt")).longValue() > 0));
    }
}
