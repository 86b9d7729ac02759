/*
 * Manages a tenant's organization tree: it reads nodes filtered by module codes and by the
 * caller's roles, and it creates, updates, disables, deletes and imports nodes together with their
 * company, company numbers, extensions and role-user links. Reads go through page or list, which
 * turn those limits into parentIds path filters, run a tuple or entity query, and let
 * fillOrgExtend add batch-loaded extras to fresh copies. Writes converge on saveOrgStructEntity,
 * which inherits the parent's grading role, binds members to the default org role, saves,
 * reattaches tenant and company, publishes a save message and moves role-user rows when the
 * default role changes.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.TreeModel;
import com.calnelor.bo.org.OrgCompanyQueryBo;
import com.calnelor.bo.org.OrgUserStatisticsQueryBo;
import com.calnelor.business.company.service.CompanyApplyService;
import com.calnelor.business.company.service.CompanyService;
import com.calnelor.business.excel.company.OrgCompanyNumberDTO;
import com.calnelor.business.messagebus.OrgPubService;
import com.calnelor.business.org.virtual.service.OrgVirtualOrgStructService;
import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.OrgCompanynoDao;
import com.calnelor.dao.OrgExtensionDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.OrgVirtualDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.SettleStepDao;
import com.calnelor.dao.TenantCompanyRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.TenantPolicyDao;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.org.OrgExtensionDto;
import com.calnelor.domain.org.view.OrgExtraInfo;
import com.calnelor.domain.validation.ValidationGroup;
import com.calnelor.dto.org.OrgCompanyDTO;
import com.calnelor.dto.org.OrgCompanyNoDTO;
import com.calnelor.dto.org.OrgParentDTO;
import com.calnelor.dto.org.OrgUserStatisticsDTO;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyApply;
import com.calnelor.entity.OrgCompanyRel;
import com.calnelor.entity.OrgExtension;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.OrgVirtual;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.SettleStep;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.query.OrgQueryHelper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.OrgType;
import com.calnelor.utils.OrgUtils;
import com.calnelor.utils.RoleUtils;
import com.calnelor.utils.excel.ExcelUtils;
import com.calnelor.utils.excel.exception.ImportException;

import io.geewit.core.utils.enums.BinaryUtils;
import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.core.utils.tree.TreeUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;
import io.geewit.utils.uuid.UUIDUtils;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;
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
import java.util.stream.Stream;

import javax.persistence.Tuple;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.validation.ConstraintViolation;
import javax.validation.Valid;
import javax.validation.Validator;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.Assert;
import org.springframework.validation.annotation.Validated;

@Validated
@Service
public class OrgService {
	private static final Logger logger = LoggerFactory.getLogger(OrgService.class);
	private final OrgExtensionService orgExtensionService;
	private final OrgStructDao orgStructDao;
	private final OrgUserRelDao orgUserRelDao;
	private final TenantDao tenantDao;
	private final CompanyDao companyDao;
	private final UserDao userDao;
	private final Validator validator;
	private final CompanyService companyService;
	private final SettleStepDao settleStepDao;
	private final CompanyApplyService companyApplyService;
	private final OrgExtensionDao orgExtensionDao;
	private final OrgCompanynoDao orgCompanynoDao;
	private final OrgVirtualOrgStructService orgVirtualOrgStructService;
	private final TenantPolicyDao tenantPolicyDao;
	private final OrgUserService orgUserService;
	private final OrgVirtualDao orgVirtualDao;
	/**
	 * Injected with required=false. The save, status, import and delete paths all publish "save"
	 * or "delete" messages through it.
	 */
	private final OrgPubService orgPubService;
	private final TenantPolicyService tenantPolicyService;
	private final RoleUserRelDao roleUserRelDao;
	private final RoleService roleService;
	private final RoleDao roleDao;
	private final TenantCompanyRelDao tenantCompanyRelDao;
	/**
	 * Global switch for role-based filtering, true when the property is absent.
	 * buildFilterParentIds narrows results by the caller's roles only when this and the tenant's
	 * grading policy are both on.
	 */
	@Value("${xforce.global.grading-managment.enable:true}")
	private boolean globalGradingEnabled;
	/**
	 * Field-injected rather than passed to the constructor. It is used only in the after-commit
	 * callback that create registers to bind parent-org users to a new org.
	 */
	@Autowired
	private AsyncOrgUserService asyncOrgUserService;

	public OrgService(OrgStructDao orgStructDao, OrgUserRelDao orgUserRelDao, TenantDao tenantDao,
					  CompanyDao companyDao, UserDao userDao, OrgExtensionService orgExtensionService, Validator validator
		, CompanyService companyService, SettleStepDao settleStepDao,
					  CompanyApplyService companyApplyService, OrgExtensionDao orgExtensionDao,
					  OrgCompanynoDao orgCompanynoDao, OrgVirtualOrgStructService orgVirtualOrgStructService,
					  TenantPolicyDao tenantPolicyDao, OrgUserService orgUserService, OrgVirtualDao orgVirtualDao, @Autowired(required = false) OrgPubService orgPubService, TenantPolicyService tenantPolicyService, RoleUserRelDao roleUserRelDao, RoleService roleService, RoleDao roleDao, TenantCompanyRelDao tenantCompanyRelDao) {
		this.orgStructDao = orgStructDao;
		this.orgUserRelDao = orgUserRelDao;
		this.tenantDao = tenantDao;
		this.companyDao = companyDao;
		this.userDao = userDao;
		this.orgExtensionService = orgExtensionService;
		this.validator = validator;
		this.companyService = companyService;
		this.settleStepDao = settleStepDao;
		this.companyApplyService = companyApplyService;
		this.orgExtensionDao = orgExtensionDao;
		this.orgCompanynoDao = orgCompanynoDao;
		this.orgVirtualOrgStructService = orgVirtualOrgStructService;
		this.tenantPolicyDao = tenantPolicyDao;
		this.orgUserService = orgUserService;
		this.orgVirtualDao = orgVirtualDao;
		this.orgPubService = orgPubService;
		this.tenantPolicyService = tenantPolicyService;
		this.roleUserRelDao = roleUserRelDao;
		this.roleService = roleService;
		this.roleDao = roleDao;
		this.tenantCompanyRelDao = tenantCompanyRelDao;
	}

	/**
	 * 分页查询
	 * @param query
	 * @param pageable
	 * @return
	 */
	@SuppressWarnings("DuplicatedCode")
	public Page<OrgStruct> page(OrgModel.Request.Query query, Pageable pageable) {
		// The module codes in the query are resolved to the parentIds paths of the matching orgs
		// in the tenant, and those paths become the filter. Unlike list(), this replaces any
		// filterParentIds the caller had already set instead of intersecting with it.
		if(query.getTenantId() != null && query.getTenantId() > 0 && StringUtils.isNotBlank(query.getModules())) {
			String[] orgCodes = StringUtils.split(query.getModules(), ",");
			if(ArrayUtils.isNotEmpty(orgCodes)) {
				List<String> filteringParentIdsList = this.orgStructDao.findParentIdsByTenantIdAndOrgCodes(query.getTenantId(), Stream.of(orgCodes).collect(Collectors.toSet()));
				query.setFilterParentIds(new HashSet<>(filteringParentIdsList));
			}
		}

		// When no user is bound, buildCurrentQuery returns at once, so no role filtering and no
		// module override apply.
		IAuthorizedUser authorizedUser = UserInfoHolder.get();
		try {
			this.buildCurrentQuery(query, authorizedUser);
		} catch (InvalidParameterException e) {
			logger.warn(e.getMessage());
			return Page.empty(pageable);
		}

		Page<OrgStruct> page;
		// A tuple selection loads only the requested columns and maps each row to a partial
		// OrgStruct while keeping the DAO's total. Otherwise whole entities are loaded with the
		// "Org.graph" entity graph.
		if(query.isTupleSelection()) {
			Page<Tuple> tuples = this.orgStructDao.findTuples(query, pageable);
			List<OrgStruct> contents = tuples.getContent().stream()
				.map(OrgQueryHelper.tupleMapper(query))
				.collect(Collectors.toList());
			page = new PageImpl<>(contents, pageable, tuples.getTotalElements());
		}else {
			Specification<OrgStruct> specification = OrgQueryHelper.querySpecification(query);
			page = this.orgStructDao.findAll(specification, pageable, EntityGraphs.named("Org.graph"));
		}

		if(page == null){
			return Page.empty(pageable);
		}
		// fillOrgExtend returns new copies, so the page is rebuilt around them with the original
		// pageable and total count.
		List<OrgStruct> contents = this.fillOrgExtend(page.getContent(), query);
		return new PageImpl<>(contents, pageable, page.getTotalElements());
	}

	/**
	 * 不分页查询
	 * @param query
	 * @param sort
	 * @return
	 */
	@SuppressWarnings("DuplicatedCode")
	public List<OrgStruct> list(OrgModel.Request.Query query, Sort sort) {
		// Module paths are intersected with any filterParentIds the caller supplied. For example,
		// caller {A,B} and module paths [B,C] give {B}. When the modules match nothing, the
		// caller's set stays as it was. When the caller gave none, the module paths are used as
		// they are, even if that set is empty.
		if(query.getTenantId() != null && query.getTenantId() > 0 && StringUtils.isNotBlank(query.getModules())) {
			String[] orgCodes = StringUtils.split(query.getModules(), ",");
			if(ArrayUtils.isNotEmpty(orgCodes)) {
				List<String> filteringParentIdsList = this.orgStructDao.findParentIdsByTenantIdAndOrgCodes(query.getTenantId(), Stream.of(orgCodes).collect(Collectors.toSet()));
				Set<String> filterParentIds;
				if(query.getFilterParentIds() != null && !query.getFilterParentIds().isEmpty()){
					filterParentIds = query.getFilterParentIds();
					if (filteringParentIdsList != null && !filteringParentIdsList.isEmpty()){
						filterParentIds = filterParentIds
							.stream()
							.filter(i -> filteringParentIdsList.stream().anyMatch(p -> p.equals(i)))
							.collect(Collectors.toSet());
					}
				}else {
					filterParentIds = new HashSet<>(filteringParentIdsList);
				}
				query.setFilterParentIds(filterParentIds);
			}
		}

		IAuthorizedUser authorizedUser = UserInfoHolder.get();
		try {
			this.buildCurrentQuery(query, authorizedUser);
		} catch (InvalidParameterException e) {
			// A non-admin with no visible org gets an empty list rather than the exception.
			return Collections.emptyList();
		}

		List<OrgStruct> list;
		if(query.isTupleSelection()) {
			List<Tuple> tuples = this.orgStructDao.findTuples(query, sort);
			list = tuples.stream()
				.map(OrgQueryHelper.tupleMapper(query))
				.collect(Collectors.toList());
		}else {
			Specification<OrgStruct> specification = OrgQueryHelper.querySpecification(query);
			list = this.orgStructDao.findAll(specification, sort, EntityGraphs.named("Org.graph"));
		}


		list = this.fillOrgExtend(list, query);
		return list;
	}

	/**
	 * 查询根组织
	 * @param query
	 * @return
	 */
	public List<OrgStruct> roots(OrgModel.Request.Query query){
		// These settings overwrite whatever the caller set: only enabled (status 1) root orgs are
		// returned, each with its children count and user-bound flag. The call still goes through
		// list(), so module and role filtering apply.
		query.setRootOrg(true);
		query.setStatus(1);
		query.setWithChildrenCount(true);
		query.setWithUserBoundFlag(true);
		return this.list(query, Sort.unsorted());
	}

	/**
	 * Builds a tree query for the signed-in user. It sets the tenant, merges in the four tree
	 * columns and forces status 1. Unless only roots are asked for, it limits results to the paths
	 * of the orgs the user belongs to. It then applies role filtering, whose
	 * InvalidParameterException is not caught here and reaches the lazy-load callers.
	 */
	private void buildLazyLoadCurrentQuery(OrgModel.Request.Query query) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		query.setTenantId(tenantId);

		Set<String> treeAttributes = Stream
			.of(
				"orgId",
				"orgName",
				"parentId",
				"orgType"
			)
			.collect(Collectors.toSet());
		// A non-empty attribute set supplied by the caller is modified in place rather than
		// replaced.
		if(query.getAttributes() != null && !query.getAttributes().isEmpty()){
			query.getAttributes().addAll(treeAttributes);
		}else{
			query.setAttributes(treeAttributes);
		}

		query.setStatus(1);
		// 如果只查找根组织, 无需按照用户过滤
		if(query.getRootOrg() == null || !query.getRootOrg()){
			Long userId = authorizedUser.getId();
			query.setUserId(userId);
			// The caller's filter is kept only where it equals one of the user's membership paths.
			// For example, caller {P1,P2} and user {P2,P3} give {P2}. If either side is empty, the
			// user's own paths replace the caller's filter.
			Set<String> filterParentIds = this.orgStructDao.findParentIdsByTenantIdAndUserId(tenantId, userId);
			if(query.getFilterParentIds() != null && !query.getFilterParentIds().isEmpty() && filterParentIds != null && !filterParentIds.isEmpty()){
				Set<String> filterParentIdsSet = filterParentIds;
				filterParentIds = query.getFilterParentIds()
					.stream()
					.filter(i -> filterParentIdsSet.stream().anyMatch(p -> p.equals(i)))
					.collect(Collectors.toSet());
			}

			filterParentIds = OrgUtils.compressParentIdsCollection(filterParentIds);
			query.setFilterParentIds(filterParentIds);
		}

		this.buildFilterParentIds(query, authorizedUser);
	}

	/**
	 * 延迟加载查询根组织, 根据用户所属组织展开树形结构
	 * @param query
	 * @return
	 */
	public List<OrgStruct> lazyLoadCurrentUserOrgTrees(OrgModel.Request.Query query){
		// Returns the raw attribute rows without calling fillOrgExtend, so no extended fields are
		// filled in.
		query.setTree(true);
		query.setWithChildrenCount(true);
		this.buildLazyLoadCurrentQuery(query);

		return this.orgStructDao.findAttributes(query, Sort.unsorted());
	}

	public List<OrgStruct> lazyLoadCurrentUserOrgRoots(OrgModel.Request.Query query){
		query.setRootOrg(true);
		query.setTree(true);
		query.setWithChildrenCount(true);
		int status = query.getStatus() == null ? 1 : query.getStatus();
		query.setStatus(status);


		this.buildLazyLoadCurrentQuery(query);

		List<OrgStruct> list = this.orgStructDao.findAttributes(query, Sort.unsorted());
		// Children counts come from fillOrgExtend, because withChildrenCount was switched on
		// before the query ran.
		list = this.fillOrgExtend(list, query);
		return list;
	}

	public List<OrgStruct> lazyLoadCurrentUserOrgChildren(OrgModel.Request.Query query) {
		query.setTree(true);
		query.setWithChildrenCount(true);
		this.buildLazyLoadCurrentQuery(query);

		List<OrgStruct> list = this.orgStructDao.findAttributes(query, Sort.unsorted());
		list = this.fillOrgExtend(list, query);
		return list;
	}

	/**
	 * Loads the orgs the user may see under an optional root, then adds the ancestor nodes those
	 * orgs need so that the client can draw connected branches.
	 */
	public List<OrgStruct> lazyLoadCurrentUserOrgDescendants(OrgModel.Request.TreeQuery treeQuery) {
		OrgModel.Request.Query query = new OrgModel.Request.Query();
		query.setTenantId(treeQuery.getTenantId());
		query.setTree(true);
		query.setOrgNameLike(treeQuery.getOrgName());
		query.setWithChildrenCount(treeQuery.getWithChildrenCount());
		query.setWithUserBoundFlag(treeQuery.getWithUserBound());

		Set<Long> excludeParentIds;
		// With a root, results are limited to the root's committed path, and the root's own
		// ancestors are excluded from the later ancestor fetch while the root itself is kept. For
		// example, a root 7 whose path yields ids {1,3,7} gives excludeParentIds {1,3}.
		if(treeQuery.getRootId() != null && treeQuery.getRootId() > 0){
			// 查找指定根组织下的树形结构
			String parentIds = this.orgStructDao.findCommittedParentIdsByOrgId(treeQuery.getRootId());
			query.setParentIds(parentIds);
			// 根组织自身不在排除范围内
			excludeParentIds = OrgUtils
				.findOrgIdInParentIds(parentIds)
				.stream()
				.filter(id -> !id.equals(treeQuery.getRootId()))
				.collect(Collectors.toSet());
		}else {
			excludeParentIds = new HashSet<>();
		}

		Set<String> treeAttributes = Stream
			.of(
				"orgId",
				"orgName",
				"orgType",
				"parentId",
				"parentIds"
			)
			.collect(Collectors.toSet());
		if(query.getAttributes() != null && !query.getAttributes().isEmpty()){
			query.getAttributes().addAll(treeAttributes);
		}else{
			query.setAttributes(treeAttributes);
		}

		// This adds the user's membership and role filters on top of the path set above, and
		// forces status 1.
		this.buildLazyLoadCurrentQuery(query);

		List<OrgStruct> list = this.orgStructDao.findAttributes(query, Sort.unsorted());

		// Every id on the loaded rows' paths becomes a candidate ancestor. Ids already loaded, and
		// ids above the chosen root, are removed. For example, loaded orgs 7 and 9 with path ids
		// {1,3,7} and {1,3,7,9}: with root 7, nothing is left to fetch; with no root, ids 1 and 3
		// are fetched.
		Set<String> parentIdsSet = list
			.stream()
			.map(OrgStruct::getParentIds)
			.collect(Collectors.toSet());

		Set<Long> loadedOrgIds = list
			.stream()
			.map(OrgStruct::getOrgId)
			.collect(Collectors.toSet());
		excludeParentIds.addAll(loadedOrgIds);

		Set<Long> orgIds = parentIdsSet.stream()
			.map(OrgUtils::findOrgIdInParentIds)
			.flatMap(Collection::stream)
			.filter(id -> excludeParentIds.stream().noneMatch(excludeParentId -> excludeParentId.equals(id)))
			.collect(Collectors.toSet());

		if(orgIds != null && !orgIds.isEmpty()){
			// The ancestor query is a fresh query that sets no status, user or role filter, so
			// ancestors the user could not see directly are still loaded to link the tree.
			query = new OrgModel.Request.Query();
			query.setTenantId(treeQuery.getTenantId());
			query.setOrgIds(orgIds);
			query.setAttributes(treeAttributes);
			query.setWithChildrenCount(treeQuery.getWithChildrenCount());
			query.setWithUserBoundFlag(treeQuery.getWithUserBound());
			query.setTree(true);
			List<OrgStruct> parentOrgs = this.orgStructDao.findAttributes(query, Sort.unsorted());
			list.addAll(parentOrgs);
		}

		list = this.fillOrgExtend(list, query);
		return list;
	}

	/**
	 * Turns the caller's roles into a set of visible paths. Org roles map to the orgs the user is
	 * bound to under them, and grading roles map to the orgs those roles manage. The union is
	 * intersected with the query's current filter. If the result is empty, an admin keeps the
	 * query as it was, while a non-admin gets InvalidParameterException.
	 */
	private void buildFilterParentIds(OrgModel.Request.Query query, IAuthorizedUser authorizedUser) {
		if(authorizedUser == null){
			return;
		}

		boolean tenantGradingEnabled = this.tenantPolicyService.tenantGradingManagementEnabled(authorizedUser.getTenantId());
		if (this.globalGradingEnabled && tenantGradingEnabled) {
			authorizedUser.getRoles();
			// The triple holds the admin flag, the grading role ids and the org role ids, in that
			// order.
			Triple<Boolean, Set<Long>, Set<Long>> adminAndGradingRoles = RoleUtils.calcAdminAndGradingRoles(authorizedUser);
			boolean isAdmin = adminAndGradingRoles.getLeft();
			Set<Long> gradingRoleIds = adminAndGradingRoles.getMiddle();
			Set<Long> orgRoleIds = adminAndGradingRoles.getRight();

			Set<String> filterParentIds;
			if (orgRoleIds != null && !orgRoleIds.isEmpty()) {
				Set<Long> orgIds = this.roleUserRelDao.findOrgIdsByTenantIdAndRoleIdsAndType(authorizedUser.getTenantId(), orgRoleIds);
				filterParentIds = this.orgStructDao.findParentIdsByTenantIdAndOrgIds(authorizedUser.getTenantId(), orgIds);
			}else {
				filterParentIds = new HashSet<>();
			}

			if (gradingRoleIds != null && !gradingRoleIds.isEmpty()) {
				List<String> gradingOrgParentIdsList = this.orgStructDao.listParentIdsByGradingRoleIds(gradingRoleIds);
				filterParentIds.addAll(gradingOrgParentIdsList);
			}

			// The intersection runs only when both sides are non-empty. For example, query {P1,P2}
			// and roles {P2,P3} give {P2}. Query {P1} and roles {P3} give an empty set, which
			// throws for a non-admin. Empty role paths with a non-empty query filter also end up
			// empty and throw for a non-admin.
			if (query.getFilterParentIds() != null && !query.getFilterParentIds().isEmpty() && filterParentIds != null && !filterParentIds.isEmpty()) {
				Set<String> filterParentIdsSet = filterParentIds;
				filterParentIds = query.getFilterParentIds()
					.stream()
					.filter(i -> filterParentIdsSet.stream().anyMatch(p -> p.equals(i)))
					.collect(Collectors.toSet());
			}

			if (filterParentIds != null && !filterParentIds.isEmpty()) {
				query.setFilterParentIds(filterParentIds);
			}else {
				if (!isAdmin) {
					throw new InvalidParameterException("非管理员身份, 返回空列表");
				}
			}
		}
	}

	/**
	 * Role filtering runs first, and then the query's modules are overwritten with the user's
	 * modules. page() and list() resolve the caller's module codes before this call, so both
	 * limits take effect.
	 */
	public void buildCurrentQuery(OrgModel.Request.Query query, IAuthorizedUser authorizedUser){
		if(authorizedUser == null){
			return;
		}
		this.buildFilterParentIds(query, authorizedUser);
		String modules = authorizedUser.getModules();
		query.setModules(modules);
	}

	/**
	 * Returns new OrgStruct copies of the rows, never the rows themselves, and fills only the
	 * extras named in withExtendParams. Each kind of extra is loaded once for all ids in a first
	 * pass, then set on each copy in a second pass. Null rows and rows with an id of zero or less
	 * are dropped. Null or empty input is returned unchanged.
	 */
	private List<OrgStruct> fillOrgExtend(List<OrgStruct> orgs, OrgModel.Request.Query query){
		if(orgs == null || orgs.isEmpty()){
			return orgs;
		}
		List<OrgStruct> result = new ArrayList<>(orgs.size());

		// 组织用户统计数量
		boolean enableUserCount = false;
		// 父组织名称
		boolean enableParentName = false;
		// 扩展信息
		boolean enableExtensions = false;
		// 组织号管理员(允许多个)
		boolean enableCompanyNos = false;
		// 父组织(递归)
		boolean enableParentOrgs = false;
		// 是否查询子节点数量
		boolean enableChildrenCount = ObjectUtils.defaultIfNull(query.getWithChildrenCount(), false);

		// Names are comma-separated and matched without regard to case, and unknown names are
		// ignored. childrenCount can be switched on either here or through withChildrenCount.
		if(StringUtils.isNotBlank(query.getWithExtendParams())){
			String[] withExtendParamsArray = StringUtils.split(query.getWithExtendParams(), ",");
			for(String withExtendParam : withExtendParamsArray) {
				if ("userCount".equalsIgnoreCase(withExtendParam)) {
					enableUserCount = true;
				} else if ("parentName".equalsIgnoreCase(withExtendParam)) {
					enableParentName = true;
				} else if ("extensions".equalsIgnoreCase(withExtendParam)) {
					enableExtensions = true;
				} else if ("companyNos".equalsIgnoreCase(withExtendParam)) {
					enableCompanyNos = true;
				} else if ("parentOrgs".equalsIgnoreCase(withExtendParam)) {
					enableParentOrgs = true;
				} else if(!enableChildrenCount && "childrenCount".equalsIgnoreCase(withExtendParam)) {
					enableChildrenCount = true;
				}
			}
		}

		Set<Long> orgIds = new HashSet<>(orgs.size());
		Set<Long> companyIds = new HashSet<>();
		Set<Long> tenantIds = new HashSet<>();
		Map<Long, Long> orgUserStatisticsDTOMap = Collections.emptyMap();
		Map<Long, String> orgParentDTOMap = Collections.emptyMap();
		Map<Long, Set<String>> orgCompanyNoMap = new HashMap<>();
		Map<Long, List<OrgExtension>> orgExtensionMap = Collections.emptyMap();
		Map<Long, Long> childrenCountMaps = Collections.emptyMap();
		Set<Long> orgParentIds = new HashSet<>(orgs.size());
		Map<Long, Company> companyMap = Collections.emptyMap();
		boolean hasCompanyLoaded = false;
		Map<Long, Tenant> tenantMap = Collections.emptyMap();
		boolean hasTenantLoaded = false;

		for(OrgStruct org : orgs){
			if(org == null){
				continue;
			}
			if(org.getOrgId() != null){
				orgIds.add(org.getOrgId());
			}
			if(org.getParentId() != null){
				orgParentIds.add(org.getParentId());
			}
			// 此关联非强制加载, 因此先检查是否加载了关联的对象, 再加载
			if(!query.isTree()) {
				// These flags are OR-ed over all rows. If any row already has its tenant (or
				// company) loaded, batch loading is skipped for every row, and the copies carry
				// that association from the entity instead.
				hasTenantLoaded |= org.isTenantLoaded();
				if (org.getTenantId() != null && org.getTenantId() > 0) {
					tenantIds.add(org.getTenantId());
				}
				hasCompanyLoaded |= org.isCompanyLoaded();
				// Companies are collected only for COMPANY-type rows with a positive companyId.
				// Tree queries skip tenant and company collection entirely.
				if (OrgType.COMPANY.equals(org.getOrgType()) && org.getCompanyId() != null && org.getCompanyId() > 0) {
					companyIds.add(org.getCompanyId());
				}
			}
		}

		if(enableUserCount){
			orgUserStatisticsDTOMap = this.findOrgUserStatisticsByOrgIds(orgIds);
		}
		if(enableParentName){
			orgParentDTOMap = this.findOrgParentNameByOrgParentIds(orgParentIds);
		}
		if(enableExtensions){
			orgExtensionMap = this.findOrgExtensionByOrgIds(orgIds);
		}
		if(enableChildrenCount){
			List<Pair<Long, Long>> childrenCountPairs = this.orgStructDao.findChildrenCountMapsByOrgIds(orgIds);
			// Collectors.toMap expects one pair per org id; a repeated id would raise
			// IllegalStateException.
			childrenCountMaps = childrenCountPairs.stream().collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
		}
		if(enableCompanyNos){
			List<OrgCompanyRel> orgCompanyRels = this.orgCompanynoDao.findCompanyNosByOrgIds(orgIds);
			// Builds org id → set of company numbers, skipping blank numbers. A repeated number
			// for the same org collapses into the set.
			for(OrgCompanyRel rel : orgCompanyRels){
				if(StringUtils.isBlank(rel.getCompanyNo())){
					continue;
				}
				if(orgCompanyNoMap.containsKey(rel.getOrgStructId())){
					Set<String> companyNos = orgCompanyNoMap.get(rel.getOrgStructId());
					if(companyNos == null){
						companyNos = Stream.of(rel.getCompanyNo()).collect(Collectors.toSet());
					}else{
						companyNos.add(rel.getCompanyNo());
					}
					orgCompanyNoMap.put(rel.getOrgStructId(), companyNos);
				}else{
					orgCompanyNoMap.put(rel.getOrgStructId(), Stream.of(rel.getCompanyNo()).collect(Collectors.toSet()));
				}
			}
		}

		if(!hasTenantLoaded && (tenantIds != null && !tenantIds.isEmpty())){
			tenantMap = this.tenantDao.findTenantMapByTenantIds(tenantIds);
		}

		if(!hasCompanyLoaded && (companyIds != null && !companyIds.isEmpty())){
			companyMap = this.companyDao.findCompanyMapByCompanyIds(companyIds);
		}

		for(OrgStruct org : orgs){
			if(org == null || org.getOrgId() == null || org.getOrgId() <= 0){
				continue;
			}
			// The copy leaves out the company numbers, the role associations and the user links.
			// It also leaves out company and tenant unless they were already loaded, so the copy
			// only reads associations that are known to be present.
			OrgStruct resultOrg = new OrgStruct();
			Set<String> ignoreProperties = Stream.of("companyNos", "gradingRole", "defaultOrgRole", "orgUserRels")
				.collect(Collectors.toSet());
			if(!hasCompanyLoaded){
				ignoreProperties.add("company");
			}
			if(!hasTenantLoaded){
				ignoreProperties.add("tenant");
			}
			BeanUtils.copyProperties(org, resultOrg, ignoreProperties.stream().toArray(String[]::new));

			// Every requested extra gets a value: a missing user or children count becomes 0, a
			// missing parent name "", and missing extensions or company numbers an empty set.
			if(enableUserCount){
				if(orgUserStatisticsDTOMap.containsKey(org.getOrgId())){
					resultOrg.setUserCount(orgUserStatisticsDTOMap.get(org.getOrgId()));
				}else{
					resultOrg.setUserCount(0L);
				}
			}
			if(enableChildrenCount){
				if(childrenCountMaps.containsKey(org.getOrgId())){
					resultOrg.setChildrenCount(childrenCountMaps.get(org.getOrgId()));
				}else{
					resultOrg.setChildrenCount(0L);
				}
			}
			if(enableParentName){
				if(org.getParentId() != null && org.getParentId() > 0 && orgParentDTOMap.containsKey(org.getParentId())){
					resultOrg.setParentName(orgParentDTOMap.get(org.getParentId()));
				}else{
					resultOrg.setParentName("");
				}
			}
			if(enableExtensions){
				if(orgExtensionMap.containsKey(org.getOrgId())){
					List<OrgExtension> extentions = orgExtensionMap.get(org.getOrgId());
					resultOrg.setExtensions(new HashSet<>(extentions));
				}else{
					resultOrg.setExtensions(Collections.emptySet());
				}
			}
			// For each id on the org's path, the parent is copied from the current result when it
			// is there, minus parentOrgs and children. Otherwise it is loaded through findById(id,
			// 0), which throws IllegalArgumentException if that org no longer exists.
			if(enableParentOrgs){
				Set<Long> parentOrgIds = OrgUtils.findOrgIdInParentIds(org.getParentIds());
				List<OrgStruct> parentOrgs = new ArrayList<>();
				for(Long parentOrgId : parentOrgIds){
					Optional<OrgStruct> orgOptional = orgs.stream().filter(o -> o.getOrgId().equals(parentOrgId)).findAny();
					if(orgOptional.isPresent()){
						OrgStruct parentOrg = new OrgStruct();
						BeanUtils.copyProperties(orgOptional.get(), parentOrg, Stream.of("parentOrgs", "children").toArray(String[]::new));
						parentOrgs.add(parentOrg);
					}else {
						// 当前查询只返回拥有权限的组织集合, 因此可能获取不到, 需要单独查询
						OrgStruct parentOrg = this.findById(parentOrgId, 0);
						if(parentOrg != null){
							parentOrgs.add(parentOrg);
						}
					}
				}
				resultOrg.setParentOrgs(parentOrgs);
			}
			if(enableCompanyNos){
				if(orgCompanyNoMap.containsKey(org.getOrgId())){
					Set<String> companyNos = orgCompanyNoMap.get(org.getOrgId());
					resultOrg.setCompanyNos(companyNos);
				}else{
					resultOrg.setCompanyNos(Collections.emptySet());
				}
			}
			// A company is attached only when batch loading ran. A missing entry in the map leaves
			// the copy without a company rather than failing.
			if(!hasCompanyLoaded && OrgType.COMPANY.equals(org.getOrgType()) && org.getCompanyId() != null && org.getCompanyId() > 0){
				Company company = companyMap.get(org.getCompanyId());
				if(company != null){
					resultOrg.setCompany(company);
				}
			}
			if(!hasTenantLoaded && org.getTenantId() != null && org.getTenantId() > 0){
				Tenant tenant = tenantMap.get(org.getTenantId());
				if(tenant != null){
					resultOrg.setTenant(tenant);
				}
			}
			result.add(resultOrg);
		}
		return result;
	}

	/**
	 * 根据组织ids查询组织扩展信息
	 * @param orgIds
	 * @return <orgId, List<OrgExtension>>
	 */
	public Map<Long, List<OrgExtension>> findOrgExtensionByOrgIds(Collection<Long> orgIds){
		// Groups extension rows by org id. Orgs without extensions are absent from the map, and an
		// empty id collection returns an empty map without querying.
		if(CollectionUtils.isEmpty(orgIds)){
			return Collections.emptyMap();
		}
		List<OrgExtension> orgExtensionList = this.orgExtensionDao.findByOrgIds(orgIds);
		return orgExtensionList.stream().collect(Collectors.groupingBy(OrgExtension::getOrgStructId));
	}

	/**
	 * 根据组织id列表查询所有组织号管理员信息
	 * @param orgIds
	 * @return <orgId, companyNos>
	 */
	public Map<Long, Set<String>> findOrgCompanyNosByOrgIds(List<Long> orgIds){
		if(CollectionUtils.isEmpty(orgIds)){
			return Collections.emptyMap();
		}
		List<OrgCompanyRel> list = this.orgCompanynoDao.findByOrgIds(orgIds);
		// Groups non-blank company numbers into a set per org, so duplicates collapse. Orgs with
		// only blank numbers are absent from the map.
		return list.stream()
			.filter(e -> StringUtils.isNoneBlank(e.getCompanyNo()))
			.collect(Collectors.groupingBy(OrgCompanyRel::getOrgStructId, Collectors.mapping(OrgCompanyRel::getCompanyNo, Collectors.toSet())));
	}

	/**
	 * 根据父组织id列表查询父组织名称
	 * @param orgIds
	 * @return <orgId, orgName>
	 */
	public Map<Long, String> findOrgParentNameByOrgParentIds(Set<Long> orgIds){
		if(CollectionUtils.isEmpty(orgIds)){
			return Collections.emptyMap();
		}
		List<OrgParentDTO> list = this.orgStructDao.findOrgParentByOrgIds(orgIds);
		if(CollectionUtils.isEmpty(list)){
			return Collections.emptyMap();
		}
		// The keys are the parent org ids that were passed in, and each maps to that org's name.
		// fillOrgExtend looks these up by each row's parentId.
		return list.stream().collect(Collectors.toMap(OrgParentDTO::getOrgId, OrgParentDTO::getOrgName));
	}

	/**
	 * 根据组织id列表查询组织下人员统计
	 * @param orgIds 组织id列表
	 * @return <orgId, userTotalNum>
	 */
	public Map<Long, Long> findOrgUserStatisticsByOrgIds(Set<Long> orgIds){
		if(CollectionUtils.isEmpty(orgIds)){
			return Collections.emptyMap();
		}
		OrgUserStatisticsQueryBo queryBo = new OrgUserStatisticsQueryBo();
		queryBo.setOrgIds(orgIds);
		List<OrgUserStatisticsDTO> list = this.orgStructDao.findUserStatisticsByOrgIds(queryBo);
		if(CollectionUtils.isEmpty(list)){
			return Collections.emptyMap();
		}
		// Orgs with no users are absent from the map; fillOrgExtend turns that into a count of 0.
		return list.stream().collect(Collectors.toMap(OrgUserStatisticsDTO::getOrgId, OrgUserStatisticsDTO::getUserTotalNum));
	}

	/**
	 * Runs the given specification directly, with no module or role filtering and without
	 * fillOrgExtend.
	 */
	public Page<OrgStruct> page(Specification<OrgStruct> specification, Pageable pageable){
		return orgStructDao.findAll(specification, pageable, EntityGraphs.named("Org.graph"));
	}

	/**
	 * Goes through list(), so the current user's module and role filtering apply, and company
	 * numbers are always filled in. withHost is passed through as the isHost flag.
	 */
	public List<OrgStruct> findByTaxNumAndCompanyIdAndTenantId(String taxNum, Long companyId, Long tenantId, Long orgId, String tenantCode, boolean withHost, Boolean hostTenantOnly, Integer status) {
		OrgModel.Request.Query query = new OrgModel.Request.Query();
		query.setTaxNum(taxNum);
		query.setCompanyId(companyId);
		query.setWithIsHost(withHost);
		query.setOrgId(orgId);
		query.setWithExtendParams("companyNos");
		// tenantId wins over tenantCode. The code is resolved to an id and then cleared, so the
		// query filters by id only; a code of no tenant finds nothing.
		if(tenantId != null && tenantId > 0) {
			query.setTenantId(tenantId);
			query.setTenantCode(null);
		}else if(StringUtils.isNotBlank(tenantCode)) {
			tenantId = this.tenantDao.findTenantIdByTenantCode(tenantCode);
			if(tenantId == null) {
				return Collections.emptyList();
			}
			query.setTenantId(tenantId);
			query.setTenantCode(null);
		}
		if(status != null){
			query.setStatus(status);
		}
		query.setAttributes(Stream.of("org", "company", "tenant").collect(Collectors.toSet()));

		return this.list(query, Sort.unsorted());
	}

	/**
	 * No user filtering applies. The tenant graph is fetched so that the caller can read the
	 * tenant fields of the match.
	 */
	public Optional<OrgStruct> findOne(OrgModel.Request.Query query) {
		Specification<OrgStruct> specification = OrgQueryHelper.queryOneSpecification(query);
		return this.orgStructDao.findOne(specification, EntityGraphs.named("Org.graph.tenant"));
	}

	/**
	 * 查询租户企业关系
	 *
	 * @param tenantId 租户Id
	 * @param taxNum   公司税号
	 * @return
	 */
	@SuppressWarnings("DuplicatedCode")
	public List<OrgModel.Response.CmsTenantCompany> listFromCms(String tenantId, String taxNum) {
		OrgModel.Request.Query query = new OrgModel.Request.Query();
		// Long.valueOf throws NumberFormatException for a non-numeric tenant id. An empty id
		// leaves the query unscoped by tenant.
		if (!StringUtils.isEmpty(tenantId)){
			query.setTenantId(Long.valueOf(tenantId));
		}
		if (!StringUtils.isEmpty(taxNum)){
			query.setTaxNum(taxNum);
		}
		query.setOrgType(OrgType.COMPANY.name());
		query.setStatus(1);
		List<OrgModel.Response.CmsTenantCompany> companyRelList = new ArrayList<>();

		Specification<OrgStruct> specification = OrgQueryHelper.querySpecification(query);

		// Enabled company orgs are read directly by specification, without paging or user
		// filtering.
		List<OrgStruct> list = this.orgStructDao.findAll(specification, EntityGraphs.named("Org.graph"));

		for(OrgStruct org : list){
			OrgModel.Response.CmsTenantCompany companyRelDto = new OrgModel.Response.CmsTenantCompany();

			companyRelDto.setCompanyName(org.getCompanyName());
			companyRelDto.setTaxNo(org.getTaxNum());
			companyRelDto.setCompanyCode(org.getCompanyCode());
			companyRelDto.setTenantName(org.getTenantName());
			companyRelDto.setTenantCode(org.getTenantCode());

			// The company numbers are a set, so the single number reported is any one element,
			// with no defined order.
			if(CollectionUtils.isNotEmpty(org.getCompanyNos())){
				companyRelDto.setCompanyNo(org.getCompanyNos().stream().findFirst().orElse(null));
			}

			companyRelList.add(companyRelDto);
		}
		return companyRelList;
	}

	/**
	 * 根据租户ID和组织code批量查询组织数量
	 *
	 * @param tenantId
	 * @param orgCode
	 * @return 组织数量
	 */
	public Long countByTenantIdAndOrgCode(long tenantId, String orgCode) {
		return this.orgStructDao.countByTenantIdAndOrgCode(tenantId, orgCode);
	}

	/**
	 * 保存组织
	 * @param model
	 * @return
	 */
	@Transactional(rollbackFor = Exception.class)
	public OrgStruct create(@Valid OrgModel.Request.Save model) {
		logger.info("unique:{}, application:{}", model.getUniqueCompany(), model.isWithApplication());

		Long tenantId = model.getTenantId();
		// Only the first value of the tenant's "createCompanyAudit" policy counts. "1" forces
		// approval, any other value turns approval off, and either way the caller's flag is
		// overridden. With no policy, the caller's flag stands.
		List<String> tenantPolicies = this.tenantPolicyDao.findPoliciesByTenantIdAndName(tenantId, "createCompanyAudit");
		if (!tenantPolicies.isEmpty()) {
			String policy = tenantPolicies.stream().findFirst().get();
			boolean withApplication = "1".equals(policy);
			model.setWithApplication(withApplication);
		}

		// 节点编码已存在, 禁止创建重复编码
		if((model.getOrgId() == null || model.getOrgId() == 0)
			&& StringUtils.isNotEmpty(model.getOrgCode())){
			long orgCodeCount = this.countByTenantIdAndOrgCode(tenantId, model.getOrgCode());
			if(orgCodeCount > 0L){
				String message = "orgCode (" + model.getOrgCode() + ") 已经存在";
				logger.info(message);
				throw new IllegalArgumentException(message);
			}
		}
		if(model.getUniqueCompany() == null){
			model.setUniqueCompany(true);
		}
		if(StringUtils.isBlank(model.getOrgCode())){
			model.setOrgCode(UUIDUtils.randomUUID());
		}
		// An untyped request with both a company name and a tax number is treated as a company
		// org.
		if(model.getOrgType() == null && model.getCompany() != null && StringUtils.isNotBlank(model.getCompany().getCompanyName()) && StringUtils.isNotBlank(model.getCompany().getTaxNum())){
			model.setOrgType(OrgType.COMPANY);
		}
		if(OrgType.COMPANY.equals(model.getOrgType())) {
			this.validCompany(model.getCompany());
		}
		// With uniqueCompany (true by default), a tax number that already has a pending
		// application or a company in the tenant is rejected before anything is written.
		if(OrgType.COMPANY.equals(model.getOrgType()) && model.getUniqueCompany() && model.getCompany() != null){
			if(model.isWithApplication()){
				Optional<CompanyApply> optional = this.companyApplyService.findByTenantIdAndTaxNum(model.getTenantId(), model.getCompany().getTaxNum());
				if(optional.isPresent()){
					String message = "税号为:" + model.getCompany().getTaxNum() + "公司已申请，待审批";
					logger.info(message);
					throw new IllegalArgumentException(message);
				}
			}
			Optional<Company> companyOptional = this.orgStructDao.findByTenantIdAndTaxNum(model.getTenantId(), model.getCompany().getTaxNum());
			if(companyOptional.isPresent()){
				String message = "税号为:" + model.getCompany().getTaxNum() + "公司在租户内已存在";
				logger.info(message);
				throw new IllegalArgumentException(message);
			}
		}
		// The default org role must be an ORG-type role in the tenant, and the grading role must
		// be a HIERARCHY-type role. A missing or wrongly typed id is rejected.
		if(model.getDefaultOrgRoleId() != null){
			long countDefaultOrgRoleId = this.roleDao.countRoleByTenantIdAndIdAndType(model.getTenantId(), model.getDefaultOrgRoleId(), RoleTypeEnum.ORG.getType());
			if(countDefaultOrgRoleId == 0){
				String message = "指定的默认组织角色(id:" + model.getDefaultOrgRoleId() + ")不存在";
				logger.info(message);
				throw new IllegalArgumentException(message);
			}
		}
		if(model.getGradingRoleId() != null){
			long countGradingRoleId = this.roleDao.countRoleByTenantIdAndIdAndType(model.getTenantId(), model.getGradingRoleId(), RoleTypeEnum.HIERARCHY.getType());
			if(countGradingRoleId == 0){
				String message = "指定的分级管理员角色(id:" + model.getGradingRoleId() + ")不存在";
				logger.info(message);
				throw new IllegalArgumentException(message);
			}
		}

		OrgStruct orgStructEntity = new OrgStruct();
		BeanUtils.copyProperties(model, orgStructEntity, Stream.of("company", "tenant", "companyNos", "extensions").toArray(String[]::new));
		// Overwrite is fixed to true for the company save and the extensions. Company numbers
		// alone follow model.isOverwrite().
		boolean isOverwrite = true;
		logger.info("create Org, isOverwrite = true");

		// validCompany returns quietly on a null company, so a company org with no company data is
		// rejected here.
		if(OrgType.COMPANY.equals(model.getOrgType()) && model.getCompany() == null){
			String message = "类型为公司的组织需要输入公司信息";
			logger.info(message);
			throw new IllegalArgumentException(message);
		}
		Company company = null;
		// Under approval no company row is written now; the company data goes to the application
		// instead, and the org is saved as pending.
		if (OrgType.COMPANY.equals(model.getOrgType()) && !model.isWithApplication()) {
			company = this.saveCompany(orgStructEntity.getTenantId(), model, isOverwrite);
			if(company != null){
				orgStructEntity.setCompanyId(company.getCompanyId());
			}
		}
		model.setIsAutoBindParentOrgUsers(Boolean.TRUE);
		orgStructEntity = this.buildOrgStructEntity(model, orgStructEntity, company);
		orgStructEntity = this.saveOrgStructEntity(orgStructEntity);
		if (Boolean.TRUE.equals(model.getIsAutoBindParentOrgUsers())) {
			final OrgStruct savedOrg = orgStructEntity;
			// The binding is registered to run after commit, so the asynchronous task only sees a
			// committed org, and a rollback cancels it. Registration needs active transaction
			// synchronization, which @Transactional provides.
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
				@Override
				public void afterCommit() {
					asyncOrgUserService.autoBindParentUsers(savedOrg.getTenantId(), savedOrg.getOrgId());
				}
			});
		}

		if (model.isWithApplication() && model.getCompany() != null) {
			if(OrgType.COMPANY.equals(model.getOrgType())){
				// An application failure becomes an IllegalArgumentException, and because
				// rollbackFor covers Exception, the whole creation is rolled back.
				try {
					this.companyApplyService.apply(orgStructEntity.getTenantId(), orgStructEntity.getOrgId(), model.getCompany());
				} catch (Exception e) {
					String message = "税号为:" + model.getCompany().getTaxNum() + "公司已申请，待审批";
					logger.warn(e.getMessage() + "," + message, e);
					throw new IllegalArgumentException(message);
				}
			}
		}
		// A settlement step is created only once per tax number, looked up across all tenants, and
		// starts with flow 0, status 0 and empty params and template.
		if(company != null) {
			if (company.getTaxNum() != null && company.getCompanyName() != null) {
				Optional<SettleStep> settleStepOptional = this.settleStepDao.findByTaxNum(company.getTaxNum());
				if (!settleStepOptional.isPresent()) {
					SettleStep settleStep = new SettleStep();
					settleStep.setFlowId(0L);
					settleStep.setCompanyName(company.getCompanyName());
					settleStep.setTaxNum(company.getTaxNum());
					settleStep.setStepStatus(0);
					settleStep.setParamsJson("");
					settleStep.setTemplateCode("");
					settleStep.setTenantId(model.getTenantId());
					this.settleStepDao.saveAndFlush(settleStep);
				}
			}
		}

		// Company numbers are stored only for company orgs.
		if(OrgType.COMPANY.equals(orgStructEntity.getOrgType()) && CollectionUtils.isNotEmpty(model.getCompanyNos())){
			this.companyService.saveCompanyNos(orgStructEntity.getOrgId(), model.getCompanyNos(), model.isOverwrite());
		}

		OrgStruct result = new OrgStruct();
		BeanUtils.copyProperties(orgStructEntity, result);
		if(company != null){
			result.setCompany(company);
			result.postLoad();
		}
		if(CollectionUtils.isNotEmpty(model.getCompanyNos())){
			result.setCompanyNos(model.getCompanyNos());
		}
		if(CollectionUtils.isNotEmpty(model.getExtensions())) {
			// The saved extensions are stored on the result as OrgExtensionDto, the type
			// OrgExtension is collected into here. Null entries are dropped.
			Set<OrgExtension> extensions = this.orgExtensionService.batchSave(orgStructEntity.getOrgId(), model.getExtensions(), isOverwrite);
			Set<OrgExtensionDto> extensionDtos = extensions.stream().filter(Objects::nonNull).collect(Collectors.toSet());
			result.setExtensions(extensionDtos);
		}

		return result;
	}

	/**
	 * A null company passes. Assert.hasText throws IllegalArgumentException when the name or tax
	 * number is null, empty or whitespace.
	 */
	private void validCompany(CompanyModel.Request.Save company) {
		if (company == null) {
			return;
		}
		Assert.hasText(company.getCompanyName(), "公司名称不能为空");
		Assert.hasText(company.getTaxNum(), "公司税号不能为空");
	}

	@Transactional(rollbackFor = Exception.class)
	public OrgStruct createAsync(@Valid OrgModel.Request.Save model) {
		OrgStruct orgStructEntity = new OrgStruct();
		BeanUtils.copyProperties(model, orgStructEntity, Stream.of("company", "tenant", "companyNos", "extensions").toArray(String[]::new));
		boolean isOverwrite = true;
		Boolean isAutoBindParentOrgUsers = Boolean.TRUE;
		logger.info("create Org, isOverwrite = true");

		if(OrgType.COMPANY.equals(model.getOrgType()) && model.getCompany() == null){
			throw new IllegalArgumentException("类型为公司的组织需要输入公司信息");
		}
		Company company = null;
		if (OrgType.COMPANY.equals(model.getOrgType()) && !model.isWithApplication()) {
			company = this.saveCompany(orgStructEntity.getTenantId(), model, isOverwrite);
			if(company != null){
				orgStructEntity.setCompanyId(company.getCompanyId());
			}
		}

		orgStructEntity = this.buildOrgStructEntity(model, orgStructEntity, company);
		orgStructEntity = this.saveOrgStructEntity(orgStructEntity);

		if (model.isWithApplication() && model.getCompany() != null) {
			this.companyApplyService.apply(orgStructEntity.getTenantId(), orgStructEntity.getOrgId(), model.getCompany());
		}

		logger.info("isAutoBindParentOrgUsers = {}", isAutoBindParentOrgUsers);
		if(isAutoBindParentOrgUsers){
			logger.info("auto_bind_user,orgId={}, startTime:{}", orgStructEntity.getOrgId(), System.currentTimeMillis());
			// The current time in milliseconds is passed as the third argument.
			this.orgUserService.autoBindUsers(orgStructEntity.getTenantId(), orgStructEntity.getOrgId(), System.currentTimeMillis());
		}

		if(company != null) {
			Optional<SettleStep> settleStepOptional = this.settleStepDao.findByTaxNum(company.getTaxNum());
			if(!settleStepOptional.isPresent()) {
				SettleStep settleStep = new SettleStep();
				settleStep.setFlowId(0L);
				settleStep.setCompanyName(company.getCompanyName());
				settleStep.setTaxNum(company.getTaxNum());
				settleStep.setStepStatus(0);
				settleStep.setParamsJson("");
				settleStep.setTemplateCode("");
				settleStep.setTenantId(model.getTenantId());
				this.settleStepDao.saveAndFlush(settleStep);
			}
		}

		if(OrgType.COMPANY.equals(orgStructEntity.getOrgType()) && CollectionUtils.isNotEmpty(model.getCompanyNos())){
			this.companyService.saveCompanyNos(orgStructEntity.getOrgId(), model.getCompanyNos(), model.isOverwrite());
		}

		OrgStruct result = new OrgStruct();
		BeanUtils.copyProperties(orgStructEntity, result);
		if(company != null){
			result.setCompany(company);
		}
		if(CollectionUtils.isNotEmpty(model.getCompanyNos())){
			result.setCompanyNos(model.getCompanyNos());
		}
		if(CollectionUtils.isNotEmpty(model.getExtensions())) {
			Set<OrgExtension> extensions = this.orgExtensionService.batchSave(orgStructEntity.getOrgId(), model.getExtensions(), isOverwrite);
			Set<OrgExtensionDto> extensionDtos = extensions.stream().filter(Objects::nonNull).collect(Collectors.toSet());
			result.setExtensions(extensionDtos);
		}

		return result;
	}

	/**
	 * For a company org whose company is already saved, an org of the tenant already holding that
	 * company is reused instead of creating a second one. It then resolves the parent, may adjust
	 * the org type, and marks the org pending when approval is required.
	 */
	private OrgStruct buildOrgStructEntity(OrgModel.Request.Save model, OrgStruct entity, Company company) {
		OrgStruct existEntity = null;
		if(OrgType.COMPANY.equals(model.getOrgType()) && company != null && company.getCompanyId() != null && company.getCompanyId() > 0){
			OrgModel.Request.Query query= new OrgModel.Request.Query();
			query.setTenantId(entity.getTenantId());
			query.setCompanyId(entity.getCompanyId());
			List<OrgStruct> companyOrgs = this.orgStructDao.findAll(OrgQueryHelper.querySpecification(query));
			if (!companyOrgs.isEmpty()) {
				// Only the first org returned is examined, because the loop always breaks after
				// one pass. An enabled org under uniqueCompany is reused with a warning, and
				// throws only when isStrict is set. A disabled org is re-enabled and reused.
				for (OrgStruct companyOrg : companyOrgs) {
					if (companyOrg.getStatus() != null && companyOrg.getStatus() == 1) {
						if (model.getUniqueCompany() != null && model.getUniqueCompany()){
							String message = "税号为:" + company.getTaxNum() + "公司已存在, 无法重复提交";
							logger.warn(message);
							if (model.getIsStrict() != null && model.getIsStrict()) {
								throw new IllegalArgumentException(message);
							}
						}
						existEntity = companyOrg;
					}else {
						companyOrg.setStatus(1);
						existEntity = companyOrg;
					}
					break;
				}

				// The new values are copied onto the reused org, except the role and user
				// associations, the company numbers, the tenant and the company.
				BeanUtils.copyProperties(entity, existEntity, Stream.of("orgUserRels", "defaultOrgRole", "gradingRole", "companyNos", "companyNos", "tenant", "company").toArray(String[]::new));
				entity = existEntity;
			}
		}

		// The tenant comes from the entity, or else from the model. A missing tenant only logs a
		// warning unless isStrict is set.
		Long parentId  = null;
		Long tenantId = null;
		if (entity != null) {
			tenantId = entity.getTenantId();
		}
		if (tenantId == null && model.getTenantId() != null) {
			tenantId = model.getTenantId();
		}
		if (tenantId == null) {
			String message = "租户id(" + tenantId + ")为空";
			logger.warn(message);
			if (model.getIsStrict() != null && model.getIsStrict()) {
				throw new IllegalArgumentException(message);
			}
		}

		// The parent is resolved in this order: a positive parentId that exists in the tenant;
		// otherwise the first org matching parentCode; otherwise, when the entity has no parent
		// yet, the tenant's first root. A reused org that already has a parent keeps it.
		if (model.getParentId() != null && model.getParentId() > 0) {
			parentId = this.orgStructDao.findOrgIdByTenantIdAndOrgId(tenantId, model.getParentId());

			if(parentId == null) {
				String message = "非法的父级组织id(" + model.getParentId() + ")";
				logger.warn(message);
				if (model.getIsStrict() != null && model.getIsStrict()) {
					throw new IllegalArgumentException(message);
				}
			}
		}
		// 没有id, 尝试code查询组织
		if (parentId == null && StringUtils.isNotBlank(model.getParentCode())) {
			List<Long> parentIdList = this.orgStructDao.findOrgIdByTenantIdAndOrgCode(tenantId, model.getParentCode());
			if (parentIdList.isEmpty()) {
				String message = "非法的父级组织code(" + model.getParentCode() + ")";
				logger.warn(message);
				if (model.getIsStrict() != null && model.getIsStrict()) {
					throw new IllegalArgumentException(message);
				}
			}else {
				parentId = parentIdList.get(0);
			}
		}

		// 无父级节点, 取租户根节点
		if(parentId == null && entity.getParentId() == null) {
			List<Long> rootIds = this.orgStructDao.findRootIdsByTenantId(tenantId);

			if (!rootIds.isEmpty()) {
				parentId = rootIds.get(0);
			}
		}

		// 上级组织不为空
		if(parentId != null && parentId > 0){
			entity.setParentId(parentId);
			if(OrgType.GROUP.equals(entity.getOrgType()) && entity.getParentId() > 0){
				entity.setOrgType(OrgType.NORMAL);
			}
			if(OrgType.COMPANY.equals(entity.getOrgType()) && entity.getCompanyId() != null && entity.getCompanyId() > 0){
				long countCompanies = this.orgStructDao.countCompaniesByParentIdAndCompanyId(parentId, entity.getCompanyId());
				if(countCompanies > 0){
					String message = "父组织下已经存在相同的公司";
					logger.warn(message);
					if (model.getIsStrict() != null && model.getIsStrict()) {
						throw new IllegalArgumentException(message);
					}
				}
			}

			model.setIsAutoBindParentOrgUsers(true);
		}else {
			// A GROUP org without a parent stays a root. For other types, reaching here with no
			// parentId means the earlier root lookup found nothing, so the repeated lookup
			// normally ends in the IllegalArgumentException, strict or not.
			if(!OrgType.GROUP.equals(entity.getOrgType())) {
				if(entity.getParentId() == null) {
					// 父级组织为空, 挂到租户根组织下
					logger.warn("非集团组织的父级组织为空: tenantId:{},orgCode:{},orgName:{}", tenantId, entity.getOrgCode(), entity.getOrgName());
					long finalTenantId = tenantId;
					List<Long> rootIds = this.orgStructDao.findRootIdsByTenantId(tenantId);
					Long rootId = rootIds.stream()
						.findFirst()
						.orElseThrow(() -> new IllegalArgumentException("未找租户(" + finalTenantId + ")的根组织"));
					logger.info("tenantId:{}, rootId:{}, orgCode:{}, orgName:{}", tenantId, rootId, entity.getOrgCode(), entity.getOrgName());
					entity.setParentId(rootId);
				}
				// 自动绑定上级组织用户
				model.setIsAutoBindParentOrgUsers(true);
			}
		}

		// 需要审批时置为待审核状态
		if(model.isWithApplication() && model.getCompany() != null){
			entity.setAuditStatus(0);
			entity.setStatus(0);
		}

		return entity;
	}

	/**
	 * The tenant must exist, and the model must pass the OnCreate validation group; violations are
	 * joined as "path+message" separated by commas. A positive company id loads the existing
	 * company. Otherwise the company is saved with its host tenant defaulting to this tenant.
	 * Either way the tenant-company link is saved.
	 */
	private Company saveCompany(long tenantId, OrgModel.Request.Save model, boolean isOverwrite) {
		Optional<Tenant> tenantOptional = this.tenantDao.findById(tenantId);
		if(!tenantOptional.isPresent()){
			throw new IllegalArgumentException("没有对应的租户(id:" + tenantId + ")");
		}
		Set<ConstraintViolation<OrgModel.Request.Save>> constraintViolations = this.validator.validate(model, ValidationGroup.OnCreate.class);
		if(!constraintViolations.isEmpty()){
			String errorMsgs = constraintViolations.stream()
				.map(violation -> violation.getPropertyPath() + violation.getMessage())
				.collect(Collectors.joining(","));
			throw new IllegalArgumentException(errorMsgs);
		}


		if(model.getCompany() == null) {
			return null;
		}
		Company company;
		// companyId传递过来, 认为company已存在
		if(model.getCompany().getCompanyId() != null && model.getCompany().getCompanyId() > 0){
			company = this.companyService.findById(model.getCompany().getCompanyId());
		}else {
			if (model.getCompany().getHostTenantId() == null) {
				model.getCompany().setHostTenantId(tenantId);
			}
			company = this.companyService.save(model.getCompany(), isOverwrite);
		}
		Tenant tenant = tenantOptional.get();
		this.companyService.saveTenantCompany(tenant, company);
		return company;
	}

	@Transactional(rollbackFor = Exception.class)
	public OrgStruct update(long orgId, OrgModel.Request.Save model) {
		OrgStruct existEntity = this.orgStructDao.findOne((Specification<OrgStruct> & Serializable) (root, query, criteriaBuilder) ->
			criteriaBuilder.equal(root.get("orgId"), orgId)
		)
			.orElseThrow(() -> new IllegalArgumentException("未找到组织实体"));

		return this.update(existEntity, model);
	}

	/**
	 * Applies a Save model to an existing org. Role ids are validated only when a positive id
	 * differs from the current one, and -1 removes the old role's user rows in this org. It then
	 * copies fields, checks for self-parenting, saves and links the company, writes company
	 * numbers and extensions, and finally saves the org.
	 */
	private OrgStruct update(OrgStruct existEntity, OrgModel.Request.Save model) {
		if (model.getDefaultOrgRoleId() != null && model.getDefaultOrgRoleId() > 0 && !model.getDefaultOrgRoleId().equals(existEntity.getDefaultOrgRoleId())) {
			long countDefaultOrgRoleId = this.roleDao.countRoleByTenantIdAndIdAndType(existEntity.getTenantId(), model.getDefaultOrgRoleId(), RoleTypeEnum.ORG.getType());
			if (countDefaultOrgRoleId == 0) {
				throw new IllegalArgumentException("指定的默认组织角色(id:" + model.getDefaultOrgRoleId() + ")不存在");
			}
		}
		if (model.getGradingRoleId() != null && model.getGradingRoleId() > 0 && !model.getGradingRoleId().equals(existEntity.getGradingRoleId())) {
			long countGradingRoleId = this.roleDao.countRoleByTenantIdAndIdAndType(existEntity.getTenantId(), model.getGradingRoleId(), RoleTypeEnum.HIERARCHY.getType());
			if (countGradingRoleId == 0) {
				throw new IllegalArgumentException("指定的分级管理员角色(id:" + model.getGradingRoleId() + ")不存在");
			}
		}
		// A role id of -1 means clearing the role. For example, a current default role 10 with -1
		// in the model deletes the ORG-type role-user rows of role 10 for this org.
		if (existEntity.getDefaultOrgRoleId() != null && existEntity.getDefaultOrgRoleId() > 0  && model.getDefaultOrgRoleId() != null && model.getDefaultOrgRoleId() == -1) {
			this.roleUserRelDao.deleteByRoleIdAndOrgIdAndType(existEntity.getDefaultOrgRoleId(), existEntity.getId(), RoleTypeEnum.ORG.getType());
		}
		if (existEntity.getGradingRoleId() != null && existEntity.getGradingRoleId() > 0 && model.getGradingRoleId() != null && model.getGradingRoleId() == -1) {
			this.roleUserRelDao.deleteByRoleIdAndOrgIdAndType(existEntity.getGradingRoleId(), existEntity.getId(), RoleTypeEnum.HIERARCHY.getType());
		}

		// orgId is excluded from the copy, so the model cannot move the update onto another row.
		BeanUtils.copyProperties(model, existEntity, Stream.of("orgId", "company", "tenant", "companyNos", "extensions").toArray(String[]::new));

		// Only an org that is its own direct parent is rejected.
		if (existEntity.getOrgId() != null && existEntity.getParentId() != null && existEntity.getParentId().equals(existEntity.getOrgId())) {
			throw new IllegalArgumentException("父组织不能关联本身");
		}

		OrgStruct result = new OrgStruct();
		boolean isOverwrite = model.isOverwrite();
		// With uniqueCompany, the company may already belong to this org, but not to any other org
		// in the tenant.
		if(model.getCompany() != null) {
			Company company = this.saveCompany(existEntity.getTenantId(), model, isOverwrite);
			if(company != null){
				if (model.getUniqueCompany() != null && model.getUniqueCompany()) {
					List<Long> existCompanyOrgIds = this.orgStructDao.findIdByTenantIdAndCompanyId(existEntity.getTenantId(), company.getCompanyId());
					if(!existCompanyOrgIds.isEmpty() && !existCompanyOrgIds.contains(existEntity.getOrgId())){
						throw new IllegalArgumentException("组织树内已存在公司(" + company.getCompanyName() + ")");
					}
				}
				existEntity.setCompanyId(company.getCompanyId());
			}
		}

		if(CollectionUtils.isNotEmpty(model.getCompanyNos())){
			this.companyService.saveCompanyNos(existEntity.getOrgId(), model.getCompanyNos(), isOverwrite);
			result.setCompanyNos(model.getCompanyNos());
		}
		if(CollectionUtils.isNotEmpty(model.getExtensions())) {
			Set<OrgExtension> extensions = this.orgExtensionService.batchSave(existEntity.getOrgId(), model.getExtensions(), isOverwrite);
			Set<OrgExtensionDto> extensionDtos = extensions.stream().filter(Objects::nonNull).collect(Collectors.toSet());
			result.setExtensions(extensionDtos);
		}

		existEntity = this.saveOrgStructEntity(existEntity);
		// Company numbers and extensions were set on the result before this point and are excluded
		// from the copy, so they survive it.
		BeanUtils.copyProperties(existEntity, result, Stream.of("companyNos", "extensions").toArray(String[]::new));
		return result;
	}

	/**
	 * extraInfoDimension is a bit mask tested with BinaryUtils against the OrgExtraInfo flags; 0
	 * adds neither extensions nor children. Children are the orgs whose parentId is this org in
	 * the same tenant, loaded with no status filter.
	 */
	public OrgStruct findById(long orgId, int extraInfoDimension) {
		OrgStruct org = this.orgStructDao.findById(orgId, EntityGraphs.named("Org.graph.full"))
			.orElseThrow(() -> new IllegalArgumentException("未找到组织实体(orgId:" + orgId + ")"));

		if(BinaryUtils.is(OrgExtraInfo.extentions, extraInfoDimension)){
			List<OrgExtension> extentions = this.orgExtensionService.findByOrgId(orgId);
			org.setExtensions(new HashSet<>(extentions));
		}
		if(BinaryUtils.is(OrgExtraInfo.children, extraInfoDimension)){
			if(org.getTenantId() != null && org.getTenantId() > 0){
				OrgModel.Request.Query childrenQuery = new OrgModel.Request.Query();
				childrenQuery.setTenantId(org.getTenantId());
				childrenQuery.setParentId(org.getOrgId());
				Specification<OrgStruct> childrenSpecification = OrgQueryHelper.querySpecification(childrenQuery);
				List<OrgStruct> children = this.orgStructDao.findAll(childrenSpecification, EntityGraphs.named("Org.graph"));
				org.setChildren(children);
			}
		}
		return org;
	}

	@Transactional(rollbackFor = Exception.class)
	public void deleteById(long orgId) {
		OrgStruct org = this.orgStructDao.findById(orgId)
			.orElseThrow(() -> new IllegalArgumentException("未找到组织(" + orgId + ")实体"));

		this.deleteOrgWithValidation(org);
	}

	@Transactional(rollbackFor = Exception.class)
	public void deleteByTenantIdAndId(long tenantId, long orgId) {
		OrgModel.Request.Query query = new OrgModel.Request.Query();
		query.setTenantId(tenantId);
		query.setOrgId(orgId);
		Specification<OrgStruct> specification = OrgQueryHelper.queryOneSpecification(query);

		Optional<OrgStruct> existOptional = this.orgStructDao.findOne(specification);
		if (!existOptional.isPresent()) {
			String message = "未找到组织实体(tenantId: " + tenantId + ", orgId:" + orgId + ")";
			logger.warn(message);
			throw new IllegalArgumentException(message	);
		}

		OrgStruct existOrg = existOptional.get();
		this.deleteOrgWithValidation(existOrg);
	}

	/**
	 * 删除或停用前的校验
	 * @param orgId
	 */
	private void beforeDelOrDisableOrgValidation(long orgId) {
		// Blocks deletion and disabling while countChildren reports any child of the org.
		long childrenCount = this.orgStructDao.countChildren(orgId);
		if(childrenCount > 0L){
			String message = "该组织(" + orgId + ")存在子组织无法删除或禁用";
			logger.warn(message);
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Deletion is refused while the org has children or linked users. Otherwise the role-user rows
	 * of its default org role are removed before the org itself is deleted.
	 */
	private void deleteOrgWithValidation(OrgStruct org) {
		this.beforeDelOrDisableOrgValidation(org.getOrgId());

		long userCount = this.orgUserRelDao.countByOrgId(org.getOrgId());
		if (userCount > 0L) {
			String message = "已关联人员的组织无法删除，若需删除，请先移除组织内人员";
			logger.warn(message);
			throw new IllegalArgumentException(message);
		}

		Long defaultOrgRoleId = org.getDefaultOrgRoleId();
		if (null != defaultOrgRoleId) {
			this.roleUserRelDao.deleteByRoleIdAndOrgId(defaultOrgRoleId, org.getOrgId());
		}

		this.deleteOrg(org);
	}

	/**
	 * Deletes the row, publishes "delete" with the entity still held in memory, removes the org's
	 * extensions, and then drops the link between its tenant and company when both ids are
	 * positive.
	 */
	private void deleteOrg(OrgStruct org) {
		this.orgStructDao.deleteById(org.getOrgId());

		this.orgPubService.sendOrgMsg(DELETE, org);

		// 删除组织扩展信息
		this.orgExtensionDao.deleteByOrgId(org.getOrgId());

		if(org.getTenantId() != null && org.getTenantId() > 0 && org.getCompanyId() != null && org.getCompanyId() > 0){
			this.tenantCompanyRelDao.deleteByTenantIdAndCompanyId(org.getTenantId(), org.getCompanyId());
		}
	}

	@Transactional(rollbackFor = Exception.class)
	public void deleteByTenantIdAndCompanyId(long tenantId, long companyId) {
		List<OrgStruct> orgs = this.orgStructDao.findAll((Specification<OrgStruct> & Serializable) (root, query, criteriaBuilder) ->
			criteriaBuilder.and(
				criteriaBuilder.equal(root.get("tenantId"), tenantId),
				criteriaBuilder.equal(root.get("companyId"), companyId)
			)
		);
		Set<Long> orgIds = orgs.stream().filter(Objects::nonNull).map(OrgStruct::getOrgId).collect(Collectors.toSet());
		this.orgStructDao.disableByIds(orgIds);
		this.orgUserRelDao.deleteByOrgIds(orgIds);
		this.orgExtensionDao.deleteByOrgIds(orgIds);
		orgs.stream().forEach(org -> this.orgPubService.sendOrgMsg(SAVE, org));
	}

	@Transactional(rollbackFor = Exception.class)
	public OrgStruct updateByTenantId(long tenantId, long orgId, OrgModel.Request.Save model) {
		OrgModel.Request.Query query = new OrgModel.Request.Query();
		query.setTenantId(tenantId);
		query.setOrgId(orgId);
		Optional<OrgStruct> existOptional = this.findOne(query);
        OrgStruct existEntity = existOptional.orElseThrow(() -> new IllegalArgumentException("未找到组织实体(tenantId:" + tenantId + ", orgId:" + orgId + ")"));

        if(model.getStatus() != null && 0 == model.getStatus()) {
            List<OrgVirtual> orgVirtuals = this.orgVirtualDao.findByOrgStructId(orgId);
            if(CollectionUtils.isNotEmpty(orgVirtuals)) {
                throw new IllegalArgumentException("该组织(" + orgId + ")状态不能停用，已关联虚拟组织");
            }
        }

		if(StringUtils.isNotEmpty(model.getOrgCode()) && !model.getOrgCode().equalsIgnoreCase(existEntity.getOrgCode())){
			long orgCodeCount = this.orgStructDao.countByTenantIdAndOrgCode(tenantId, model.getOrgCode());
			if(orgCodeCount > 0L){
				throw new IllegalArgumentException("orgCode (" + model.getOrgCode() + ") 已经存在");
			}
		}

        return this.update(existEntity, model);
    }

	// 组织详情
	public OrgStruct info(long tenantId, long orgId) {
		OrgStruct org = this.findByTenantIdAndId(tenantId, orgId);

		if(org.getParentId() != null && org.getParentId() > 0){
			String parentName = this.orgStructDao.findNameByOrgId(org.getParentId());
			org.setParentName(parentName);
		}

		List<OrgExtension> extentions = this.orgExtensionService.findByOrgId(org.getOrgId());
		org.setExtensions(new HashSet<>(extentions));

		return org;
	}

	// 组织详情
	public OrgStruct findByTenantIdAndId(long tenantId, long orgId) {
		OrgModel.Request.Query query = new OrgModel.Request.Query();
		query.setTenantId(tenantId);
		query.setOrgId(orgId);
		Specification<OrgStruct> specification = OrgQueryHelper.queryOneSpecification(query);

		Optional<OrgStruct> existOptional = this.orgStructDao.findOne(specification, EntityGraphs.named("Org.graph.full"));
		String message = "未找到组织实体(tenantId:" + tenantId + ", orgId:" + orgId + ")";
		return existOptional.orElseThrow(() ->
			new IllegalArgumentException(message)
		);
	}

	public List<OrgStruct> findDescendantsById(long orgId) {
		return this.orgStructDao.findDescendantsById(orgId);
	}

	/**
	 * The user must exist. Their enabled orgs are loaded through list(), so the current caller's
	 * role filtering also applies, and are then assembled into a tree by TreeUtils.
	 */
	public List<OrgStruct> findTreeByUserId(long userId, String modules) {
		// 查找用户
		Optional<User> existsUserOptional = this.userDao.findById(userId);
		if(!existsUserOptional.isPresent()){
			String message = "找不到用户实体(userId:" + userId + ")";
			logger.warn(message);
			throw new IllegalArgumentException(message);
		}

		// 查询用户关联的启用组织
		OrgModel.Request.Query query = new OrgModel.Request.Query();
		query.setTenantId(existsUserOptional.get().getTenantId());
		query.setUserId(userId);
		query.setModules(modules);
		query.setStatus(1);
		List<OrgStruct> orgs = this.list(query, Sort.unsorted());

		// 生成树结构
		return TreeUtils.buildTree(orgs);
	}

	@Transactional(rollbackFor = Exception.class)
	public OrgSaveOutput saveOrg(OrgSaveInput orgSaveInput, OrgModel.Request.Save model, boolean isOverwrite){
		CompanyModel.Request.Save companyCreate = model.getCompany();
		Company company = null;
		Long companyId = null;
		OrgSaveOutput orgSaveOutput = new OrgSaveOutput();
		if(companyCreate != null){
			logger.info("companyCreate != null");
			companyCreate.setHostTenantId(orgSaveInput.tenantId);
			company = this.companyService.save(companyCreate, isOverwrite);
			companyId = company.getCompanyId();
		}
		if(companyId != null){
			// Optional.get throws NoSuchElementException if the tenant does not exist.
			Tenant tenant = this.tenantDao.findById(orgSaveInput.tenantId).get();
			this.companyService.saveTenantCompany(tenant, company);
		}

		OrgStruct orgStruct = null;
		boolean isNew = false;
		if(model.getOrgId() != null && model.getOrgId() > 0){
			orgStruct = this.orgStructDao.findById(model.getOrgId()).orElse(null);
		}
		// Among orgs with the same code, an enabled org is preferred, then one whose status is 0
		// or null.
		if(orgStruct == null && StringUtils.isNotBlank(model.getOrgCode())){
			List<OrgStruct> orgStructs = this.orgStructDao.findByTenantIdAndOrgCode(orgSaveInput.tenantId, model.getOrgCode());
			if(!orgStructs.isEmpty()){
				Optional<OrgStruct> orgStructOptional = orgStructs.stream()
					.filter(o -> o.getStatus() != null && o.getStatus() == 1)
					.findFirst();
				if(orgStructOptional.isPresent()){
					orgStruct = orgStructOptional.get();
				}else{
					orgStructOptional = orgStructs.stream()
						.filter(o -> o.getStatus() == null || o.getStatus() == 0)
						.findFirst();
					if(orgStructOptional.isPresent()){
						orgStruct = orgStructOptional.get();
					}
				}
			}
		}

		if(companyId != null && companyId > 0 && model.getUniqueCompany() != null && model.getUniqueCompany()){
			OrgModel.Request.Query query = new OrgModel.Request.Query();
			query.setCompanyId(companyId);
			query.setTenantId(orgSaveInput.tenantId);
			List<OrgStruct> exsitCompanyOrgs = this.orgStructDao.findAll(OrgQueryHelper.querySpecification(query));
			// With uniqueCompany, an org already holding the company takes over. The one with the
			// model's orgId wins at once; otherwise the last one examined is chosen, and is marked
			// enabled first if it was not.
			for(OrgStruct exsitCompanyOrg : exsitCompanyOrgs){
				if(model.getOrgId() != null && model.getOrgId().equals(exsitCompanyOrg.getOrgId())){
					orgStruct = exsitCompanyOrg;
					break;
				}
				if(exsitCompanyOrg.getStatus() != null && exsitCompanyOrg.getStatus() == 1){
					orgStruct = exsitCompanyOrg;
				}else{
					exsitCompanyOrg.setStatus(1);
					orgStruct = exsitCompanyOrg;
				}
			}
		}


		// A new org takes the input's parent and tenant, and a model orgId of 0 is cleared so that
		// a new id is generated. An existing disabled org is re-enabled when the model asks for
		// status 1.
		if(orgStruct == null){
			isNew = true;
			if(orgSaveInput.parentId > 0) {
				model.setParentId(orgSaveInput.parentId);
			}
			if(model.getOrgId() != null && model.getOrgId() == 0){
				model.setOrgId(null);
			}
			model.setTenantId(orgSaveInput.tenantId);
			orgStruct = new OrgStruct();
		}else if(orgStruct.getStatus() != null && orgStruct.getStatus() == 0 && model.getStatus() != null && model.getStatus() == 1){
			orgStruct.setStatus(1);
		}

		// parentCode wins and must exist, otherwise an exception is thrown. Without it, the
		// tenant's first root replaces any parent set before. For example, input parent 5, no
		// parentCode and root 1 give parent 1. This applies to existing orgs too.
		long parentId = 0L;
		if (StringUtils.isNotBlank(model.getParentCode())) {
			List<Long> parentIdList = this.orgStructDao.findOrgIdByTenantIdAndOrgCode(orgSaveInput.tenantId, model.getParentCode());
			if (parentIdList.isEmpty()) {
				String message = "非法的父级组织code(" + model.getParentCode() + ")";
				logger.warn(message);
				throw new IllegalArgumentException(message);
			}else {
				parentId = parentIdList.get(0);
			}
		} else {
			List<Long> rootIds = this.orgStructDao.findRootIdsByTenantId(orgSaveInput.tenantId);
			if (!rootIds.isEmpty()) {
				parentId = rootIds.get(0);
			}
		}
		if(parentId > 0){
			model.setParentId(parentId);
		}
		// Zero parent ids and blank codes or names are turned into null before the copy; a code
		// that is still blank afterwards gets a random UUID.
		if(model.getParentId() != null && model.getParentId() == 0){
			model.setParentId(null);
		}
		if(StringUtils.isBlank(model.getOrgCode())){
			model.setOrgCode(null);
		}
		if(StringUtils.isBlank(model.getOrgName())){
			model.setOrgName(null);
		}
		BeanUtils.copyProperties(model, orgStruct, Stream.of("orgId", "company", "tenant", "companyNos", "extensions").toArray(String[]::new));
		// The company id is filled from the saved company only when the org has none yet.
		if(orgStruct.getCompanyId() == null && companyId != null && companyId > 0){
			orgStruct.setCompanyId(companyId);
		}
		if(StringUtils.isBlank(orgStruct.getOrgCode())){
			orgStruct.setOrgCode(UUIDUtils.randomUUID());
		}
		orgStruct = this.saveOrgStructEntity(orgStruct);

		if(company != null && orgStruct.getCompany() == null){
			orgStruct.setCompany(company);
		}
		orgSaveInput.orgs.add(orgStruct);
		orgSaveOutput.addOrg(orgStruct);

		if(OrgType.COMPANY.equals(orgStruct.getOrgType())) {
			this.companyService.saveCompanyNos(orgStruct.getOrgId(), model.getCompanyNos(), isOverwrite);
		}

		// Extensions are saved on every call, and are set on the returned org only when it has
		// none already.
		Set<OrgExtension> extensions = this.orgExtensionService.batchSave(orgStruct.getOrgId(), model.getExtensions(), isOverwrite);
		if(CollectionUtils.isNotEmpty(extensions)&&orgStruct.getExtensions()==null) {
			Set<OrgExtensionDto> extensionDtos = extensions.stream().filter(Objects::nonNull).collect(Collectors.toSet());
			orgStruct.setExtensions(extensionDtos);
		}
		return orgSaveOutput;
	}

	@Transactional(rollbackFor = Exception.class)
	public OrgSaveOutput update(long tenantId, OrgModel.Request.Save model, boolean isOverwrite){
		if(!this.tenantDao.existsById(tenantId)){
			String message = "不合法的租户id(" + tenantId + ")";
			logger.warn(message);
			throw new IllegalArgumentException(message);
		}
		logger.info("save Org tenantId({})", tenantId);

		OrgService.OrgSaveInput orgSaveInput = new OrgService.OrgSaveInput(tenantId, 0L, null, new ArrayList<>());
		return this.saveOrg(orgSaveInput, model, isOverwrite);
	}

	/**
	 * Goes through list(), so the current user's module and role filtering apply.
	 */
	public List<OrgStruct> findByTenantIdAndCompanyId(long tenantId, long companyId) {
		OrgModel.Request.Query query = new OrgModel.Request.Query();
		query.setTenantId(tenantId);
		query.setCompanyId(companyId);

		return this.list(query, Sort.unsorted());
	}

	/**
	 * Spans all tenants. A root is an enabled org whose parentId is null or 0.
	 */
	public Page<OrgStruct> findRoots(Pageable pageable) {
		Specification<OrgStruct> specification = (Specification<OrgStruct> & Serializable) (root, criteriaQuery, builder) -> {
			List<Predicate> predicates = new ArrayList<>();
			predicates.add(builder.or(
				builder.isNull(root.get("parentId")),
				builder.equal(root.get("parentId"), 0)
			));
			predicates.add(builder.equal(root.get("status"), 1));
			if (!predicates.isEmpty()) {
				criteriaQuery.where(predicates.stream().toArray(Predicate[]::new));
			}
			return criteriaQuery.getRestriction();
		};
		return this.orgStructDao.findAll(specification, pageable);
	}

	public Page<OrgStruct> findRoots(long tenantId, Pageable pageable) {
		Specification<OrgStruct> specification = findRootsSpecification(tenantId);
		return this.orgStructDao.findAll(specification, pageable);
	}

	public List<OrgStruct> findAllRoots(long tenantId, Sort sort) {
		Specification<OrgStruct> specification = findRootsSpecification(tenantId);
		return this.orgStructDao.findAll(specification, sort);
	}

	/**
	 * Roots of one tenant: enabled, with parentId null or 0.
	 */
	private Specification<OrgStruct> findRootsSpecification(long tenantId) {
		return (Specification<OrgStruct> & Serializable) (root, criteriaQuery, builder) -> {
			List<Predicate> predicates = new ArrayList<>();
			predicates.add(builder.equal(root.get("tenantId"), tenantId));
			predicates.add(builder.equal(root.get("status"), 1));
			predicates.add(builder.or(
				builder.isNull(root.get("parentId")),
				builder.equal(root.get("parentId"), 0)
			));
			if (!predicates.isEmpty()) {
				criteriaQuery.where(predicates.stream().toArray(Predicate[]::new));
			}
			return criteriaQuery.getRestriction();
		};
	}

	@Transactional(rollbackFor = Exception.class)
	public void updateStatus(long orgId, int status) {
		int result;
		if(status > 0){
			result = this.orgStructDao.enable(orgId);
		}else{
			// 该组织被虚拟组织关联过,不允许禁用该组织
			List<OrgVirtual> orgVirtuals = this.orgVirtualDao.findByOrgStructId(orgId);
			if(CollectionUtils.isNotEmpty(orgVirtuals)) {
				throw new IllegalArgumentException("该组织(" + orgId + ")状态不能停用，已关联虚拟组织");
			}
			this.beforeDelOrDisableOrgValidation(orgId);
			result = this.orgStructDao.disable(orgId);
		}

		if(result == 0){
			throw new IllegalArgumentException("未找到组织实体(" + orgId + ")");
		}

		OrgStruct orgStruct = this.orgStructDao.findById(orgId).get();
		this.orgPubService.sendOrgMsg(SAVE, orgStruct);
	}

	/**
	 * Builds a tree of the tenant's orgs, optionally limited to a root's subtree and filtered by
	 * name. When a name filter is used, ancestor nodes of the matches are added so that branches
	 * stay connected. It uses list(), so module codes and the caller's roles apply as well.
	 */
	public List<OrgStruct> findTreeByTenantId(OrgModel.Request.TreeQuery treeQuery) {
		OrgModel.Request.Query query = new OrgModel.Request.Query();
		query.setTenantId(treeQuery.getTenantId());
		query.setStatus(treeQuery.getStatus());
		query.setModules(treeQuery.getModules());
		query.setOrgNameLike(treeQuery.getOrgName());
		query.setUserId(treeQuery.getUserId());
		query.setWithUserBoundFlag(treeQuery.getWithUserBound());
		query.setWithChildrenCount(treeQuery.getWithChildrenCount());

		Set<String> treeAttributes = Stream
			.of(
				"orgId",
				"orgName",
				"parentId",
				"orgType",
				"parentIds"
			)
			.collect(Collectors.toSet());
		if(treeQuery.getAttributes() != null && !treeQuery.getAttributes().isEmpty()){
			treeAttributes.addAll(treeQuery.getAttributes());
		}
		query.setAttributes(treeAttributes);
		query.setTree(true);

		String filterParentIds = null;
		// With a root, its committed path becomes the only filterParentIds entry, and list() may
		// narrow it further by modules and roles.
		if(treeQuery.getRootId() != null && treeQuery.getRootId() > 0){
			// 指定根组织查询
			// 查询给定组织下的子组织
			filterParentIds = this.orgStructDao.findCommittedParentIdsByOrgId(treeQuery.getRootId());
			if(filterParentIds != null) {
				query.setFilterParentIds(Stream.of(filterParentIds).collect(Collectors.toSet()));
			}
		}

		List<OrgStruct> orgs = this.list(query, Sort.unsorted());

		// Each matched org contributes the ids on its path. Ids already in the result are reused
		// from it, and the rest are fetched with a second list() call. A matched org stays only
		// when its own id occurs on one of the collected paths.
		if(StringUtils.isNotBlank(treeQuery.getOrgName()) && !orgs.isEmpty()){
			// 按照orgName筛选, 需要把父节点也加入
			Set<Long> orgIdSet = orgs
				.stream()
				.map(o -> OrgUtils.findOrgIdInParentIds(o.getParentIds()))
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());

			if(!orgIdSet.isEmpty()) {
				// orgs和orgList有交集, 排除重复的orgId
				Set<Long> selectedOrgIds = orgs
					.stream()
					.map(OrgStruct::getOrgId)
					.collect(Collectors.toSet());

				Set<Long> selectingOrgIds = new HashSet<>();
				Set<OrgStruct> orgSet = new HashSet<>();
				for(Long orgId: orgIdSet){
					boolean anyMatch = false;
					for(OrgStruct selectedOrg : orgs){
						if(selectedOrg.getOrgId().equals(orgId)){
							anyMatch = true;
							orgSet.add(selectedOrg);
							break;
						}
					}
					if(!anyMatch){
						selectingOrgIds.add(orgId);
					}
				}

				if(selectingOrgIds != null && !selectingOrgIds.isEmpty()){
					query = new OrgModel.Request.Query();
					query.setTenantId(treeQuery.getTenantId());
					query.setStatus(treeQuery.getStatus());
					query.setModules(treeQuery.getModules());
					query.setOrgIds(selectingOrgIds);
					query.setWithUserBoundFlag(treeQuery.getWithUserBound());
					query.setWithChildrenCount(treeQuery.getWithChildrenCount());
					// 需要横向展开,需要column list
					if(treeQuery.getAttributes() != null && !treeQuery.getAttributes().isEmpty()){
						treeAttributes.addAll(treeQuery.getAttributes());
					}
					query.setAttributes(treeAttributes);
					query.setTree(true);
					if(filterParentIds != null) {
						query.setParentIds(filterParentIds);
					}


					List<OrgStruct> list = this.list(query, Sort.unsorted());
					if(!list.isEmpty()){
						orgSet.addAll(list);
					}
				}

				// With a root, only nodes whose path starts with the root's path are kept, which
				// drops ancestors above the root.
				if(filterParentIds != null){
					// 只允许有rootId的树节点通过
					String finalParentIds = filterParentIds;
					orgSet = orgSet.stream()
						.filter(o -> StringUtils.startsWith(o.getParentIds(), finalParentIds))
						.collect(Collectors.toSet());
				}
				orgs = new ArrayList<>(orgSet);
			}
		}

		return TreeUtils.buildTree(orgs);
	}

	/**
	 * 根据code查询组织
	 * @param tenantId
	 * @param orgCode
	 * @return
	 */
	public List<OrgStruct> findByTenantIdAndOrgCode(long tenantId, String orgCode) {
		OrgModel.Request.Query query = new OrgModel.Request.Query();
		query.setTenantId(tenantId);
		query.setOrgCode(orgCode);
		query.setStatus(1);
		Specification<OrgStruct> specification = OrgQueryHelper.querySpecification(query);
		return this.orgStructDao.findAll(specification);
	}

	/**
	 * 根据用户id查询他关联的启用的组织列表
	 * @param tenantId 租户id
	 * @param userId 用户id
	 * @param modules 业务模块
	 * @return 组织列表
	 */
	public List<OrgStruct> listByTenantIdAndUserId(long tenantId, long userId, String modules, Set<String> attributes) {
		OrgModel.Request.Query orgQuery = new OrgModel.Request.Query();

		orgQuery.setTenantId(tenantId);
		orgQuery.setUserId(userId);
		// 启用
		orgQuery.setStatus(1);
		orgQuery.setWithIsHost(Boolean.TRUE);
		orgQuery.setModules(modules);
		orgQuery.setAttributes(attributes);

		return this.list(orgQuery, Sort.unsorted());
	}

	/**
	 * 根据用户id查询他关联的启用的组织列表
	 * @param tenantId 租户id
	 * @param userId 用户id
	 * @param modules 业务模块
	 * @return 组织列表
	 */
	public List<OrgStruct> listByTenantIdAndUserId(long tenantId, long userId, String modules) {
		return this.listByTenantIdAndUserId(tenantId, userId, modules, null);
	}

	@Transactional(rollbackFor = Exception.class)
	public void updateStatus(long tenantId, long orgId, int status) {
		int result;
		if(status > 0){
			result = this.orgStructDao.enable(tenantId, orgId);
		}else{
			// 该组织被虚拟组织关联过,不允许禁用该组织
			List<OrgVirtual> orgVirtuals = this.orgVirtualDao.findByOrgStructId(orgId);
			if(CollectionUtils.isNotEmpty(orgVirtuals)) {
				throw new IllegalArgumentException("该组织(" + orgId + ")状态不能停用，已关联虚拟组织");
			}
			this.beforeDelOrDisableOrgValidation(orgId);
			result = this.orgStructDao.disable(tenantId, orgId);
		}

		if(result == 0){
			throw new IllegalArgumentException("未找到组织实体(" + orgId + ")");
		}

		OrgStruct orgStruct = this.orgStructDao.findById(orgId).get();
		this.orgPubService.sendOrgMsg(SAVE, orgStruct);
	}

	/**
	 * 根据租户Id和组织Code获取Id
	 *
	 * @param tenantId
	 * @param orgCode
	 * @return
	 */
	public Long findIdByTenantIdAndCode(long tenantId, String orgCode) {
		return this.orgStructDao.findIdByTenantIdAndCode(tenantId, orgCode);
	}

	/**
	 * True when no org in the tenant has this name, whatever its status.
	 */
	public boolean checkName(Long tenantId, String orgName){
		OrgModel.Request.Query query = new OrgModel.Request.Query();
		query.setTenantId(tenantId);
		query.setOrgName(orgName);
		Specification<OrgStruct> specification = OrgQueryHelper.queryOneSpecification(query);
		return this.orgStructDao.count(specification) == 0L;
	}

	/**
	 * Finds the row whose code equals this row's parent code. A blank parent code, no match, or
	 * more than one match all return null.
	 */
	public OrgModel.Request.ExcelModel findParentOrgInModels(OrgModel.Request.ExcelModel excelOrg, List<OrgModel.Request.ExcelModel> excelModels) {
		List<OrgModel.Request.ExcelModel> parents = excelModels.stream()
			.filter(Objects::nonNull)
			.filter(excelModel -> excelModel.getOrgCode() != null && excelModel.getOrgCode().equals(excelOrg.getParentOrgCode()) && StringUtils.isNotBlank(excelOrg.getParentOrgCode()))
			.collect(Collectors.toList());
		if (CollectionUtils.isEmpty(parents) || parents.size() > 1) {
			return null;
		}
		return parents.get(0);
	}

	@Transactional(rollbackFor = Exception.class)
	public void saveSingle(Long tenantId, Map<String, OrgStruct> currentSaveOrgs, OrgModel.Request.ExcelModel excelOrg, OrgStruct parentOrg) throws ImportException {
		ExcelUtils.checkField(excelOrg, this.validator);
		if (excelOrg.getOrgType() != null && OrgType.COMPANY.value() == excelOrg.getOrgType()) {
			checkCompany(excelOrg);
		}
		checkCurrentOrgs(parentOrg, excelOrg);
		List<OrgStruct> oldOrgs = this.orgStructDao.findByTenantIdAndOrgCode(tenantId, excelOrg.getOrgCode());
		// More than one existing org with the same code stops the row with an ImportException.
		if (oldOrgs.size() > 1) {
			throw new ImportException(Stream.of("组织code存在多个" + excelOrg.getOrgCode()).collect(Collectors.toList()));
		}

		if (CollectionUtils.isEmpty(oldOrgs)) {
			OrgStruct savedOrg = saveOrg(tenantId, excelOrg, parentOrg);
			this.orgPubService.sendOrgMsg(SAVE, savedOrg);
			if (savedOrg != null && savedOrg.getOrgCode() != null)
				currentSaveOrgs.put(savedOrg.getOrgCode(), savedOrg);
		} else {
			OrgStruct oldOrg = oldOrgs.get(0);
			Company company = oldOrg.getCompany();

			if (null != company) {
				if ((!company.getCompanyName().equals(excelOrg.getCompanyName())) || !(company.getTaxNum()).equals(excelOrg.getTaxNum())) {
					throw new ImportException(Stream.of("新老组织名称或者税号不一致" + excelOrg.getOrgCode()).collect(Collectors.toList()));
				}
			}

			if (oldOrg.getOrgType().value() != excelOrg.getOrgType()) {
				throw new ImportException(Stream.of("新老组织类型不相同" + excelOrg.getOrgCode()).collect(Collectors.toList()));
			}

			if (!checkCurrentDataCompareOrigin(oldOrg, excelOrg, parentOrg.getOrgId())) {
				OrgStruct updatedOrg = updateOrg(oldOrg, excelOrg, parentOrg.getOrgId());
				if(StringUtils.isNotBlank(excelOrg.getCompanyNo())){
					Set<String> companyNos = Stream.of(StringUtils.split(excelOrg.getCompanyNo(), "/")).filter(Objects::nonNull).collect(Collectors.toSet());
					if(!companyNos.isEmpty()){
						this.companyService.saveCompanyNos(oldOrg.getOrgId(), companyNos, true);
					}
				}
				currentSaveOrgs.put(excelOrg.getOrgCode(), updatedOrg);
			} else {
				currentSaveOrgs.put(excelOrg.getOrgCode(), oldOrgs.get(0));
			}
		}
	}

	/**
	 * True when code, name and parent id all match the stored org. Status is not compared, so rows
	 * that differ only in status are treated as unchanged.
	 */
	private boolean checkCurrentDataCompareOrigin(OrgStruct orgStruct, OrgModel.Request.ExcelModel org, Long orgId) {
		return orgStruct.getOrgCode().equals(org.getOrgCode()) && orgStruct.getOrgName().equals(org.getOrgName()) && orgId.equals(orgStruct.getOrgId());
	}

	/**
	 * Setting status 0 is refused while virtual orgs point at the org. The row's name, status,
	 * code and parent are written through saveOrgStructEntity.
	 */
	private OrgStruct updateOrg(OrgStruct orgStruct, OrgModel.Request.ExcelModel excelOrg, Long orgId) {
		if (null != orgStruct.getOrgId() && 0 == excelOrg.getStatus()) {
			List<OrgVirtual> orgVirtuals = this.orgVirtualDao.findByOrgStructId(orgStruct.getOrgId());
			if (CollectionUtils.isNotEmpty(orgVirtuals)) {
				throw new IllegalArgumentException("该组织(" + orgStruct.getOrgId() + ")状态不能停用，已关联虚拟组织");
			}
		}
		orgStruct.setOrgName(excelOrg.getOrgName());
		orgStruct.setStatus(excelOrg.getStatus());
		orgStruct.setOrgCode(excelOrg.getOrgCode());
		orgStruct.setParentId(orgId);
		this.saveOrgStructEntity(orgStruct);
		return orgStruct;
	}

	/**
	 * Maps a spreadsheet row to a Save model. A type value equal to GROUP or NORMAL maps to that
	 * type, and any other value maps to COMPANY. Company data (status 1) is attached only when the
	 * value equals COMPANY. The row is then saved through saveOrg with overwrite on.
	 */
	private OrgStruct saveOrg(Long tenantId, OrgModel.Request.ExcelModel excelOrg, OrgStruct parentOrg) {
		OrgModel.Request.Save orgSave = new OrgModel.Request.Save();
		CompanyModel.Request.Save company = new CompanyModel.Request.Save();

		BeanUtils.copyProperties(excelOrg, orgSave);
		orgSave.setParentId(parentOrg.getOrgId());
		orgSave.setTenantId(tenantId);
		orgSave.setStatus(excelOrg.getStatus());
		orgSave.setWithApplication(false);
		if(StringUtils.isNotBlank(excelOrg.getCompanyNo())){
			orgSave.setCompanyNos(Stream.of(excelOrg.getCompanyNo().split("/")).collect(Collectors.toSet()));
		}
		OrgType enumOrgType = OrgType.COMPANY;
		if (excelOrg.getOrgType() == OrgType.GROUP.value()) {
			enumOrgType = OrgType.GROUP;
		} else if (excelOrg.getOrgType() == OrgType.NORMAL.value()) {
			enumOrgType = OrgType.NORMAL;
		}
		orgSave.setOrgType(enumOrgType);
		orgSave.setParentCode(excelOrg.getParentOrgCode());
		if (excelOrg.getOrgType().equals(OrgType.COMPANY.value())) {
			BeanUtils.copyProperties(excelOrg, company);
			company.setStatus(1);
			orgSave.setCompany(company);
		}

		OrgSaveInput orgSaveInput = new OrgSaveInput(tenantId, parentOrg.getOrgId(), parentOrg, new ArrayList<>());
		OrgSaveOutput orgSaveOutput = this.saveOrg(orgSaveInput, orgSave, true);
		if(null == orgSaveOutput) {
			return null;
		}else {
			return orgSaveOutput.findFirst();
		}
	}

	private void checkCurrentOrgs(OrgStruct parentOrg, OrgModel.Request.ExcelModel excelOrg) throws ImportException {

		// Under a GROUP parent, a row must itself be a group or a company.
		if (OrgType.GROUP == parentOrg.getOrgType() && excelOrg.getOrgType() != OrgType.GROUP.value() && excelOrg.getOrgType() != OrgType.COMPANY.value()) {
			throw new ImportException(Stream.of("父组织是母公司，子组织必须是公司或者母公司" + excelOrg.getOrgCode()).collect(Collectors.toList()));
		}

		logger.info("组织信息id{},{}状态{}", parentOrg.getOrgId(), parentOrg.getOrgType(), parentOrg.getAuditStatus());
		// Under a company parent whose audit status is null or 0, the row gets audit status 0; in
		// every other case it gets 1.
		if (parentOrg.getOrgType().equals(OrgType.COMPANY) && (null == parentOrg.getAuditStatus() || parentOrg.getAuditStatus() == 0)) {
			excelOrg.setAuditStatus(0);
			return;
		}
		excelOrg.setAuditStatus(1);

	}

	/**
	 * Looks up the org with the row's parent code and returns it when its code is non-blank,
	 * otherwise null. A null parent code is passed to the DAO as an empty set.
	 */
	public OrgStruct findParentOrgType(Long tenantId, OrgModel.Request.ExcelModel excelOrg) {
		Set<String> orgCodes=Stream.of(excelOrg.getParentOrgCode()).filter(Objects::nonNull).collect(Collectors.toSet());
		List<OrgStruct> parentOrgs = this.orgStructDao.findByTenantIdAndOrgCodes(tenantId, orgCodes);
		if (CollectionUtils.isNotEmpty(parentOrgs) && StringUtils.isNotBlank(parentOrgs.get(0).getOrgCode())) {
			return parentOrgs.get(0);
		}
		return null;
	}

	/**
	 * Both missing fields are collected into a single ImportException.
	 */
	private void checkCompany(OrgModel.Request.ExcelModel excelOrg) throws ImportException {
		List<String> errMsg = new ArrayList<>();
		if (StringUtils.isBlank(excelOrg.getCompanyName())) {
			errMsg.add("公司名称不能为空" + ":" + excelOrg.getOrgCode());
		}

		if (StringUtils.isBlank(excelOrg.getTaxNum())) {
			errMsg.add("公司税号不能为空" + ":" + excelOrg.getOrgCode());
		}
		if (CollectionUtils.isNotEmpty(errMsg)) {
			throw new ImportException(errMsg);
		}
	}

	@Transactional(rollbackFor = Exception.class)
	public void updateParentIds(long orgId, String parentIds) {
		Optional<OrgStruct> optionalOrgStruct = this.orgStructDao.findById(orgId);
		if(!optionalOrgStruct.isPresent()){
			logger.warn("修改parentIds失败，orgId:{}", orgId);
			return;
		}
		OrgStruct org = optionalOrgStruct.get();
		org.setParentIds(parentIds);
		this.orgStructDao.saveAndFlush(org);
	}

	@Transactional(rollbackFor = Exception.class)
	public List<OrgStruct> saveWithResult(long tenantId, List<OrgModel.Request.Save> models) {
		if(CollectionUtils.isEmpty(models)){
			return new ArrayList<>(0);
		}
		if(!this.tenantDao.existsById(tenantId)){
			throw new IllegalArgumentException("不合法的租户id(" + tenantId + ")");
		}

		List<OrgStruct> parents = this.orgStructDao.findRootsByTenantId(tenantId);
		if(CollectionUtils.isEmpty(parents)){
			throw new IllegalArgumentException("根组织不能为空(tenantId: " + tenantId + ")");
		}

		OrgStruct parent = parents.get(0);

		OrgService.OrgSaveInput orgSaveInput = new OrgService.OrgSaveInput(tenantId, parent.getOrgId(), parent, new ArrayList<>());

		models.forEach(model -> orgSaveInput.orgs.add(this.create(model)));

		return orgSaveInput.orgs.stream().map(item -> {
			OrgStruct org = new OrgStruct();
			org.setCompanyId(item.getCompanyId());
			org.setOrgId(item.getOrgId());
			org.setOrgCode(item.getOrgCode());
			org.setTenantId(item.getTenantId());
			return org;
		}).collect(Collectors.toList());
	}

	@Transactional(rollbackFor = Exception.class)
	public <C extends CompanyModel.Request.Save> Company saveCompanyAsync(long tenantId, Long rootOrgId, C model) {
		OrgModel.Request.Save orgModel = new OrgModel.Request.Save();
		orgModel.setTenantId(tenantId);
		orgModel.setOrgName(model.getCompanyName());
		orgModel.setOrgDesc(model.getCompanyName());
		orgModel.setOrgType(OrgType.COMPANY);
		orgModel.setCompany(model);
		// With isStrict false, buildOrgStructEntity only warns about a duplicate company, a bad
		// parent or a missing tenant instead of throwing.
		orgModel.setIsStrict(false);
		OrgStruct org = this.createAsync(orgModel);
		return org.getCompany();
	}

	@Transactional
	public <C extends CompanyModel.Request.Save> Company saveCompany(long tenantId, Long rootOrgId, C model) {
		OrgModel.Request.Save orgModel = new OrgModel.Request.Save();
		orgModel.setTenantId(tenantId);
		orgModel.setOrgName(model.getCompanyName());
		orgModel.setOrgDesc(model.getCompanyName());
		orgModel.setParentId(rootOrgId);
		orgModel.setOrgType(OrgType.COMPANY);
		orgModel.setCompany(model);
		OrgStruct org = this.create(orgModel);
		return org.getCompany();
	}

	@Transactional
	public <C extends CompanyModel.Request.Save> Company saveCompany(long tenantId, C model) {
		return this.saveCompany(tenantId, null, model);
	}

	/**
	 * The map call is used only for its side effect: each DTO gets its non-blank company numbers
	 * as a list, or an empty list when there are none.
	 */
	public List<OrgCompanyDTO> findOrgCompanyByTaxNum(@Valid OrgCompanyQueryBo queryBo) {
		List<OrgCompanyDTO> companyDTOList = this.orgStructDao.findOrgCompanyByTaxNum(queryBo);
		List<Long> orgIds = companyDTOList.stream().map(e->e.getOrgId()).collect(Collectors.toList());
		if(CollectionUtils.isEmpty(orgIds)){
			return companyDTOList;
		}
		List<OrgCompanyNoDTO> companyNoDTOList = this.orgStructDao.findCompanyNoByOrgIds(orgIds);
		Map<Long,List<String>> companyNoMap = companyNoDTOList.stream().filter(e->StringUtils.isNotBlank(e.getCompanyNo())).collect(Collectors.groupingBy(OrgCompanyNoDTO::getOrgId,Collectors.mapping(OrgCompanyNoDTO::getCompanyNo,Collectors.toList())));
		companyDTOList.stream().map(e->{
			List<String> companyNos = companyNoMap.get(e.getOrgId());
			if(CollectionUtils.isEmpty(companyNos)){
				companyNos = Collections.emptyList();
			}
			e.setCompanyNos(companyNos);
			return e;
		}).collect(Collectors.toList());
		return companyDTOList;
	}

	/**
	 * Each filter is added only when present, and with neither the query has no restriction.
	 * Spring Data's findOne throws IncorrectResultSizeDataAccessException when more than one row
	 * matches.
	 */
	public Optional<OrgCompanyRel> findOrgComNum(OrgCompanyNumberDTO orgCompanyNumberDTO) {
		Specification<OrgCompanyRel> specification = new Specification<OrgCompanyRel>() {
			@Override
			public Predicate toPredicate(Root<OrgCompanyRel> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
				List<Predicate> predicateList = new ArrayList<>();
				if (orgCompanyNumberDTO.getOrgId() != null) {
					predicateList.add(cb.equal(root.get("orgStructId").as(Long.class), orgCompanyNumberDTO.getOrgId()));
				}
				if (StringUtils.isNotBlank(orgCompanyNumberDTO.getCompanyNumber())) {
					predicateList.add(cb.equal(root.get("companyNo").as(String.class), orgCompanyNumberDTO.getCompanyNumber()));
				}
				Predicate[] pre = new Predicate[predicateList.size()];
				pre = predicateList.toArray(pre);
				return query.where(pre).getRestriction();
			}
		};
		return this.orgCompanynoDao.findOne(specification);
	}

	/**
	 * Keys are org ids, trimmed and parsed (NumberFormatException when not numeric), or org codes.
	 * SELF returns the matches. ANCESTOR attaches copies of the orgs on each match's path, and
	 * DESCENDANT copies of the orgs matched by its parentIds, each excluding the org itself. Each
	 * match costs one extra query, and other scopes return the matches unchanged.
	 */
	public List<OrgStruct> listByOrgKeys(Long tenantId, TreeModel.OrgScope scope, boolean byId, Set<String> keySet) {
		OrgModel.Request.Query query = new OrgModel.Request.Query();
		query.setTenantId(tenantId);

		if(byId){
			Set<Long> idSet = keySet.stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet());
			query.setOrgIds(idSet);
		}else {
			query.setOrgCodes(keySet);
		}

		List<OrgStruct> models = this.orgStructDao.findAll(
			OrgQueryHelper.querySpecification(query),
			EntityGraphs.named("Org.graph.tenant")
		);
		if (TreeModel.OrgScope.SELF.equals(scope)) {
			return models;
		}

		for(OrgStruct orgStruct : models){
			List<OrgStruct> orgs = null;

			switch (scope){
				case ANCESTOR:
					query = new OrgModel.Request.Query();
					query.setIds(OrgUtils.findOrgIdInParentIds(orgStruct.getParentIds()));
					orgs = this.orgStructDao.findAll(OrgQueryHelper.querySpecification(query), EntityGraphs.named("Org.graph"));
					orgs = orgs.stream().filter(o -> !o.getOrgId().equals(orgStruct.getOrgId())).collect(Collectors.toList());
					List<OrgStruct> ancestors = new ArrayList<>(orgs.size());
					for(OrgStruct o : orgs){
						OrgStruct o2 = new OrgStruct();
						BeanUtils.copyProperties(o, o2, Stream.of("ancestors").toArray(String[]::new));
						ancestors.add(o2);
					}
					orgStruct.setAncestors(ancestors);
					break;
				case DESCENDANT:
					query = new OrgModel.Request.Query();
					query.setParentIds(orgStruct.getParentIds());
					orgs = this.orgStructDao.findAll(OrgQueryHelper.querySpecification(query), EntityGraphs.named("Org.graph"));
					orgs = orgs.stream().filter(o -> !o.getOrgId().equals(orgStruct.getOrgId())).collect(Collectors.toList());
					List<OrgStruct> descendants = new ArrayList<>(orgs.size());
					for(OrgStruct o : orgs){
						OrgStruct o2 = new OrgStruct();
						BeanUtils.copyProperties(o, o2, Stream.of("descendants").toArray(String[]::new));
						descendants.add(o2);
					}
					orgStruct.setDescendants(descendants);
					break;
			}
		}

		return models;
	}

	public boolean existOrgId(long orgId){
		return this.orgStructDao.existsById(orgId);
	}

	public boolean existByTenantIdAndOrgId(long tenantId, long orgId){
		return this.orgStructDao.existsByTenantIdAndOrgId(tenantId, orgId);
	}

	@Getter
	@Setter
	@ToString
	@AllArgsConstructor
	@NoArgsConstructor
	static class OrgSaveInput {
		private long tenantId;
		private long parentId;
		private OrgStruct parent;
		private List<OrgStruct> orgs;
	}

	@Getter
	@Setter
	@ToString
	@AllArgsConstructor
	@NoArgsConstructor
	static class OrgSaveOutput {
		private List<OrgStruct> orgs;

		public void addOrg(OrgStruct org){
			if(this.orgs == null){
				this.orgs = new ArrayList<>();
			}
			this.orgs.add(org);
		}

		public OrgStruct findFirst(){
			return this.orgs.stream().filter(Objects::nonNull).findFirst().orElse(null);
		}

		public Company findFirstCompany(){
			OrgStruct firstOrg = this.findFirst();
			if(firstOrg != null){
				return firstOrg.getCompany();
			}
			return null;
		}
		public Long findFirstCompanyId(){
			OrgStruct firstOrg = this.findFirst();
			if(firstOrg != null){
				return firstOrg.getCompanyId();
			}
			return null;
		}
	}

	/**
	 * Central save used by every write path. Before saving, it applies the parent's grading role
	 * and binds members to the default role. After saving, it reattaches tenant and company,
	 * publishes "save", starts the asynchronous virtual-org linking, moves default-role rows and
	 * runs postLoad.
	 */
	public OrgStruct saveOrgStructEntity(OrgStruct orgStruct) {
		Long existDefaultRoleId = null;
		Long newDefaultRoleId = orgStruct.getDefaultOrgRoleId();

		Tenant tenant = orgStruct.getTenant();

		if (orgStruct.getOrgId() != null && orgStruct.getOrgId() > 0) {
			// The stored org is looked up by id to capture its default role before the save; a new
			// org has no previous role.
			Optional<OrgStruct> existOptional = this.orgStructDao.findById(orgStruct.getOrgId());
			if (existOptional.isPresent()) {
				existDefaultRoleId = existOptional.get().getDefaultOrgRoleId();
			}
		}

		this.setGradingRoleIdIfParentOrgRelated(orgStruct);

		this.relOrgUserWithNewOrgRoleId(orgStruct);

		orgStruct = this.orgStructDao.save(orgStruct);

		// A tenant without createTime, or a company without taxNum, is treated as not loaded and
		// reloaded by id, so the returned org carries full tenant and company data.
		if ((tenant == null || tenant.getCreateTime() == null) && (orgStruct.getTenantId() != null)) {
			Optional<Tenant> optionalTenant = this.tenantDao.findById(orgStruct.getTenantId());
			if (optionalTenant.isPresent()) {
				tenant = optionalTenant.get();
			}
		}
		if (tenant != null) {
			orgStruct.setTenant(tenant);
		}

		Company company = orgStruct.getCompany();
		if ((company == null || company.getTaxNum() == null) && (orgStruct.getCompanyId() != null)) {
			Optional<Company> optionalCompany = this.companyDao.findById(orgStruct.getCompanyId());
			if (optionalCompany.isPresent()) {
				company = optionalCompany.get();
			}
		}
		if (company != null) {
			orgStruct.setCompany(company);
		}

		this.orgPubService.sendOrgMsg(SAVE, orgStruct);

		// 异步关联上级组织的虚拟组织
		this.orgVirtualOrgStructService.asyncRelateParentOrgVirtual(orgStruct);

		// 默认角色变更时, 同步角色用户关系
		if (!(existDefaultRoleId == null || existDefaultRoleId.equals(newDefaultRoleId))) {
			// Example: default role 10 changed to 20 moves the role-10 rows of this org to 20; 10
			// changed to null deletes the role-10 rows of this org; an org with no previous role
			// skips this step.
			if (newDefaultRoleId == null) {
				this.roleUserRelDao.deleteByRoleIdAndOrgId(existDefaultRoleId, orgStruct.getOrgId());
			} else {
				this.roleUserRelDao.updateRoleId(existDefaultRoleId, newDefaultRoleId, orgStruct.getOrgId());
			}
		}

		orgStruct.postLoad();

		return orgStruct;
	}

	/**
	 * 存在上级组织时同步分级管理员角色
	 * @param orgStruct 当前修改的组织结构实体
	 */
	private void setGradingRoleIdIfParentOrgRelated(OrgStruct orgStruct) {
		// 如果上级组织不为空，分级管理员id要随着上级组织的更新而更新
		Long parentOrgId = orgStruct.getParentId();
		// The parent must exist, otherwise IllegalArgumentException. A parent with a positive
		// grading role overrides the org's own. For example, parent role 5 with child role 8 gives
		// 5, and a parent without a role leaves 8.
		if (parentOrgId != null && parentOrgId > 0) {
			// 查询父级
			OrgStruct parentOrg = this.orgStructDao.findById(parentOrgId)
				.orElseThrow(() -> new IllegalArgumentException("组织id 【" + parentOrgId + "】不存在"));
			// 重新赋值
			if (parentOrg.getGradingRoleId() != null && parentOrg.getGradingRoleId() > 0) {
				orgStruct.setGradingRoleId(parentOrg.getGradingRoleId());
			}
		}
	}

	/**
	 * 相关人员与当前有新增的角色id绑定
	 * @param orgStruct 当前组织
	 */
	private void relOrgUserWithNewOrgRoleId(OrgStruct orgStruct) {
		// Members of the org that are not yet bound to its default role get ORG-type role-user
		// rows for the org's tenant, saved in one batch.
		if (null != orgStruct.getDefaultOrgRoleId() &&  orgStruct.getDefaultOrgRoleId() > 0) {
			// 当前组织中尚未绑定默认组织角色的用户
			List<Long> userIds = this.orgUserRelDao.findUserIdsNotBindOrgRole(orgStruct.getOrgId(), orgStruct.getDefaultOrgRoleId());
			if (!CollectionUtils.isEmpty(userIds)) {
				List<RoleUserRel> list = new ArrayList<>();
				for (Long userId : userIds) {
					RoleUserRel rel = new RoleUserRel();
					rel.setOrgId(orgStruct.getOrgId());
					rel.setUserId(userId);
					rel.setRelType(RoleTypeEnum.ORG.getType());
					rel.setRoleId(orgStruct.getDefaultOrgRoleId());
					rel.setTenantId(orgStruct.getTenantId());
					list.add(rel);
				}
				this.roleUserRelDao.saveAllAndFlush(list);
			}
		}
	}

	@Transactional(rollbackFor = Exception.class)
	public void bindUsers(long tenantId, long orgId, OrgModel.Request.BindUsers bindUsers) {
		if(bindUsers == null){
			return;
		}
		this.bindUsers(tenantId, orgId, bindUsers.getUserIds(), bindUsers.isOverwrite());
	}

	@Transactional(rollbackFor = Exception.class)
	public void bindUsers(long orgId, OrgModel.Request.BindUsers bindUsers) {
		if(bindUsers == null){
			return;
		}
		this.bindUsers(null, orgId, bindUsers.getUserIds(), bindUsers.isOverwrite());
	}

	@Transactional(rollbackFor = Exception.class)
	public void bindUsers(Long tenantId, long orgId, Collection<Long> userIds, boolean isOverwrite) {
		OrgModel.Request.Query query = new OrgModel.Request.Query();
		query.setTenantId(tenantId);
		query.setOrgId(orgId);
		Optional<OrgStruct> existsOrgOptional = this.orgStructDao.findOne(OrgQueryHelper.queryOneSpecification(query));
		if(!existsOrgOptional.isPresent()){
			throw new IllegalArgumentException("未找到组织实体(" + orgId + ")");
		}

		OrgStruct existsOrg = existsOrgOptional.get();

		// 如果存在默认角色, 将用户绑定到默认角色
		Long defaultOrgRoleId = existsOrg.getDefaultOrgRoleId();
		if(defaultOrgRoleId != null && defaultOrgRoleId > 0){
			this.roleService.bindUsers(defaultOrgRoleId, userIds, false);
		}

		List<OrgUserRel> existRels = this.orgUserRelDao.findByOrgId(orgId);

		Set<OrgUserRel> insertingRels = userIds
			.stream()
			.filter(Objects::nonNull)
			.filter(userId -> existRels.stream().map(OrgUserRel::getUserId).noneMatch(relUserId -> relUserId.equals(userId)))
			.map(userId -> {
				Optional<User> userOptional = this.userDao.findById(userId);
				if(userOptional.isPresent()){
					OrgUserRel orgUserRel = new OrgUserRel();
					if(tenantId != null && tenantId > 0){
						orgUserRel.setTenantId(tenantId);
					}else {
						orgUserRel.setTenantId(userOptional.get().getTenantId());
					}
					orgUserRel.setOrgStructId(orgId);
					orgUserRel.setUserId(userId);
					return orgUserRel;
				}
				return null;
			})
			.filter(Objects::nonNull)
			.collect(Collectors.toSet());

		if(!insertingRels.isEmpty()){
			this.orgUserRelDao.saveAllAndFlush(insertingRels);
		}

		if(isOverwrite){
			Set<Long> relIds = existRels.stream()
				.filter(rel -> userIds.stream().noneMatch(userId -> rel.getUserId().equals(userId)))
				.map(OrgUserRel::getId)
				.collect(Collectors.toSet());
			if(relIds != null && !relIds.isEmpty()){
				this.orgUserRelDao.deleteAllByIdInBatch(relIds);
			}
		}
	}

	@Transactional(rollbackFor = Exception.class)
	public void unbindUsers(long tenantId, long orgId, OrgModel.Request.UnbindUsers unbindUsers) {
		Set<Long> userIds = unbindUsers.getUserIds();
		if(CollectionUtils.isNotEmpty(userIds)){
			this.orgUserRelDao.deleteByTenantIdAndOrgIdAndUserIds(tenantId, orgId, userIds);
		}
	}

	@Transactional(rollbackFor = Exception.class)
	public void changeRootName(long tenantId, String orgName) {
		List<OrgStruct> orgStructList = this.orgStructDao.findRootsByTenantId(tenantId);
		if(CollectionUtils.isNotEmpty(orgStructList)){
			OrgStruct orgStruct = orgStructList.get(0);
			orgStruct.setOrgName(orgName);
			this.saveOrgStructEntity(orgStruct);
		}
	}

	/**
	 * Message types passed to orgPubService.
	 */
	private static final String SAVE = "save";
	private static final String DELETE = "delete";
}
