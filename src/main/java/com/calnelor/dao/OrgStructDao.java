/*
 * Repository for the org tree stored as OrgStruct rows, where each org points to its parent
 * through parentId and carries its whole path in parentIds. It joins Spring Data derived queries,
 * JPQL queries and bulk updates with the OrgStructTupleDao fragment, whose findTuples Spring Data
 * takes from OrgStructTupleDaoImpl by the Impl naming rule. Path queries match parentIds as text,
 * company queries join Company on companyId, and status is switched between 1 and 0 by the enable
 * and disable updates.
 */
package com.calnelor.dao;

import com.calnelor.api.model.OrgModel;
import com.calnelor.bo.org.OrgCompanyQueryBo;
import com.calnelor.bo.org.OrgUserStatisticsQueryBo;
import com.calnelor.dto.org.OrgCompanyDTO;
import com.calnelor.dto.org.OrgCompanyNoDTO;
import com.calnelor.dto.org.OrgParentDTO;
import com.calnelor.dto.org.OrgUserStatisticsDTO;
import com.calnelor.entity.Company;
import com.calnelor.entity.OrgStruct;
import com.calnelor.query.OrgQueryHelper;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaSpecificationExecutor;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public interface OrgStructDao extends JpaRepository<OrgStruct, Long>, JpaSpecificationExecutor<OrgStruct>,
        EntityGraphJpaSpecificationExecutor<OrgStruct, Long>, OrgStructTupleDao {

    /**
     * the query's attributes of the matching orgs, each on a new OrgStruct
     */
    default List<OrgStruct> findAttributes(OrgModel.Request.Query query, Sort sort) {
        // The mapper is built once from the query, so the same attribute list drives both the
        // select and the mapping of every tuple.
        return findTuples(query, sort).stream()
                .map(OrgQueryHelper.tupleMapper(query))
                .collect(Collectors.toList());
    }

    /**
     * the org's path (parentIds) as stored in the database
     */
    @Query("select o.parentIds from OrgStruct o where o.orgId = :orgId")
    String findCommittedParentIdsByOrgId(@Param("orgId") Long orgId);

    /**
     * One path per matching org, so orgs that share a path repeat it here.
     */
    @Query("select o.parentIds from OrgStruct o where o.tenantId = :tenantId and o.orgCode in :orgCodes")
    List<String> findParentIdsByTenantIdAndOrgCodes(@Param("tenantId") Long tenantId, @Param("orgCodes") Collection<String> orgCodes);

    /**
     * No tenant filter: orgs with this code in every tenant count, and equal paths collapse in the
     * Set.
     */
    @Query("select o.parentIds from OrgStruct o where o.orgCode = :orgCode")
    Set<String> findParentIdsByOrgCode(@Param("orgCode") String orgCode);

    /**
     * the paths of the orgs the user is bound to in the tenant
     */
    @Query("select o.parentIds from OrgStruct o, OrgUserRel r"
            + " where r.orgStructId = o.orgId and o.tenantId = :tenantId and r.userId = :userId")
    Set<String> findParentIdsByTenantIdAndUserId(@Param("tenantId") Long tenantId, @Param("userId") Long userId);

    @Query("select o.parentIds from OrgStruct o where o.tenantId = :tenantId and o.orgId in :orgIds")
    Set<String> findParentIdsByTenantIdAndOrgIds(@Param("tenantId") Long tenantId, @Param("orgIds") Collection<Long> orgIds);

    /**
     * Ids that match no org simply add nothing to the result.
     */
    @Query("select o.parentIds from OrgStruct o where o.orgId in :orgIds")
    Set<String> findParentIdsByOrgIds(@Param("orgIds") Collection<Long> orgIds);

    /**
     * the paths of the orgs that the grading (admin) roles manage
     */
    @Query("select o.parentIds from OrgStruct o where o.gradingRoleId in :gradingRoleIds")
    List<String> listParentIdsByGradingRoleIds(@Param("gradingRoleIds") Collection<Long> gradingRoleIds);

    /**
     * (orgId, number of direct children) of the given orgs that have children
     */
    @Query("select new org.apache.commons.lang3.tuple.ImmutablePair(o.parentId, count(o)) from OrgStruct o"
            + " where o.parentId in :orgIds group by o.parentId")
    List<Pair<Long, Long>> findChildrenCountMapsByOrgIds(@Param("orgIds") Collection<Long> orgIds);

    @Query("select new com.calnelor.dto.org.OrgParentDTO(o.orgId, o.orgName) from OrgStruct o where o.orgId in :orgIds")
    List<OrgParentDTO> findOrgParentByOrgIds(@Param("orgIds") Collection<Long> orgIds);

    /**
     * the number of users bound to each of the orgs (orgs without users are left out)
     */
    @Query("select new com.calnelor.dto.org.OrgUserStatisticsDTO(r.orgStructId, count(r)) from OrgUserRel r"
            + " where r.orgStructId in :#{#queryBo.orgIds} group by r.orgStructId")
    List<OrgUserStatisticsDTO> findUserStatisticsByOrgIds(@Param("queryBo") OrgUserStatisticsQueryBo queryBo);

    /**
     * the company orgs of the tenant whose company has the tax number
     */
    @Query("select new com.calnelor.dto.org.OrgCompanyDTO(o.orgId, o.tenantId, o.orgCode, o.orgName,"
            + " c.companyId, c.companyCode, c.companyName, c.taxNum)"
            + " from OrgStruct o, Company c where c.companyId = o.companyId"
            + " and o.tenantId = :#{#queryBo.tenantId} and c.taxNum = :#{#queryBo.taxNum}")
    List<OrgCompanyDTO> findOrgCompanyByTaxNum(@Param("queryBo") OrgCompanyQueryBo queryBo);

    @Query("select new com.calnelor.dto.org.OrgCompanyNoDTO(r.orgStructId, r.companyNo) from OrgCompanyRel r"
            + " where r.orgStructId in :orgIds")
    List<OrgCompanyNoDTO> findCompanyNoByOrgIds(@Param("orgIds") Collection<Long> orgIds);

    /**
     * Derived count; a result above one means the code is used more than once in the tenant.
     */
    long countByTenantIdAndOrgCode(Long tenantId, String orgCode);

    /**
     * Derived check that the org belongs to the tenant.
     */
    boolean existsByTenantIdAndOrgId(Long tenantId, Long orgId);

    List<OrgStruct> findByTenantIdAndOrgCode(Long tenantId, String orgCode);

    List<OrgStruct> findByGradingRoleId(Long gradingRoleId);

    @Query("select o from OrgStruct o where o.tenantId = :tenantId and o.orgCode in :orgCodes")
    List<OrgStruct> findByTenantIdAndOrgCodes(@Param("tenantId") Long tenantId, @Param("orgCodes") Collection<String> orgCodes);

    @Query("select o.orgId from OrgStruct o where o.tenantId = :tenantId and o.orgId = :orgId")
    Long findOrgIdByTenantIdAndOrgId(@Param("tenantId") Long tenantId, @Param("orgId") Long orgId);

    @Query("select o.orgId from OrgStruct o where o.tenantId = :tenantId and o.orgCode = :orgCode")
    List<Long> findOrgIdByTenantIdAndOrgCode(@Param("tenantId") Long tenantId, @Param("orgCode") String orgCode);

    @Query("select o.orgId from OrgStruct o where o.tenantId = :tenantId and o.orgCode = :orgCode")
    Long findIdByTenantIdAndCode(@Param("tenantId") Long tenantId, @Param("orgCode") String orgCode);

    @Query("select o.orgId from OrgStruct o where o.tenantId = :tenantId and o.companyId = :companyId")
    List<Long> findIdByTenantIdAndCompanyId(@Param("tenantId") Long tenantId, @Param("companyId") Long companyId);

    @Query("select o.orgId from OrgStruct o where o.tenantId = :tenantId and o.orgId in :orgIds")
    List<Long> findOrgIdsByTenantIdAndOrgIds(@Param("tenantId") Long tenantId, @Param("orgIds") Collection<Long> orgIds);

    @Query("select o.orgId from OrgStruct o where o.parentIds like :parentIds")
    Set<Long> findOrgIdsByParentIdsLike(@Param("parentIds") String parentIds);

    @Query("select o.orgName from OrgStruct o where o.orgId = :orgId")
    String findNameByOrgId(@Param("orgId") Long orgId);

    /**
     * the enabled roots (parentId null or 0) of the tenant, oldest first
     */
    @Query("select o.orgId from OrgStruct o where o.tenantId = :tenantId and o.status = 1"
            + " and (o.parentId is null or o.parentId = 0) order by o.orgId")
    List<Long> findRootIdsByTenantId(@Param("tenantId") Long tenantId);

    @Query("select o from OrgStruct o where o.tenantId = :tenantId and o.status = 1"
            + " and (o.parentId is null or o.parentId = 0) order by o.orgId")
    List<OrgStruct> findRootsByTenantId(@Param("tenantId") Long tenantId);

    @Query("select count(o) from OrgStruct o where o.parentId = :orgId")
    long countChildren(@Param("orgId") Long orgId);

    /**
     * every org below the org (the org itself left out)
     */
    @Query("select o from OrgStruct o, OrgStruct p where p.orgId = :orgId"
            + " and o.parentIds like concat(p.parentIds, '%') and o.orgId <> p.orgId")
    List<OrgStruct> findDescendantsById(@Param("orgId") Long orgId);

    @Query("select count(o) from OrgStruct o where o.parentId = :parentId and o.companyId = :companyId")
    long countCompaniesByParentIdAndCompanyId(@Param("parentId") Long parentId, @Param("companyId") Long companyId);

    @Query("select count(o) from OrgStruct o where o.tenantId = :tenantId"
            + " and o.orgType = com.calnelor.tenant.security.core.domain.OrgType.COMPANY")
    int countCompaniesByTenantId(@Param("tenantId") Long tenantId);

    /**
     * the companies of the tenant's orgs
     */
    @Query("select distinct c from OrgStruct o, Company c where c.companyId = o.companyId and o.tenantId = :tenantId")
    List<Company> findCompaniesByTenantId(@Param("tenantId") Long tenantId);

    @Query("select distinct c from OrgStruct o, Company c where c.companyId = o.companyId and o.tenantId = :tenantId"
            + " and c.taxNum = :taxNum")
    Optional<Company> findByTenantIdAndTaxNum(@Param("tenantId") Long tenantId, @Param("taxNum") String taxNum);

    @Query("select distinct c from OrgStruct o, Company c where c.companyId = o.companyId and o.tenantId = :tenantId"
            + " and c.companyName = :companyName and c.taxNum = :taxNum")
    List<Company> findCompaniesByTenantIdAndCompanyNameAndTaxNum(@Param("tenantId") Long tenantId,
                                                                 @Param("companyName") String companyName,
                                                                 @Param("taxNum") String taxNum);

    @Query("select distinct c from OrgStruct o, Company c where c.companyId = o.companyId and o.tenantId = :tenantId"
            + " and c.companyId = :companyId")
    Company findCompanyByTenantIdAndCompanyId(@Param("tenantId") Long tenantId, @Param("companyId") Long companyId);

    /**
     * the company orgs of the companies that other tenants share with the user's tenant
     */
    @Query("select o from OrgStruct o, CompanyTenantRel r, User u where u.id = :userId"
            + " and r.relatedTenantId = u.tenantId and o.tenantId = r.tenantId and o.companyId = r.companyId"
            + " and o.orgType = com.calnelor.tenant.security.core.domain.OrgType.COMPANY")
    List<OrgStruct> findRelatedCompaniesByUserId(@Param("userId") Long userId);

    @Modifying
    @Transactional
    @Query("update OrgStruct o set o.status = 1 where o.orgId = :orgId")
    int enable(@Param("orgId") long orgId);

    @Modifying
    @Transactional
    @Query("update OrgStruct o set o.status = 0 where o.orgId = :orgId")
    int disable(@Param("orgId") long orgId);

    @Modifying
    @Transactional
    @Query("update OrgStruct o set o.status = 1 where o.tenantId = :tenantId and o.orgId = :orgId")
    int enable(@Param("tenantId") long tenantId, @Param("orgId") long orgId);

    @Modifying
    @Transactional
    @Query("update OrgStruct o set o.status = 0 where o.tenantId = :tenantId and o.orgId = :orgId")
    int disable(@Param("tenantId") long tenantId, @Param("orgId") long orgId);

    @Modifying
    @Transactional
    @Query("update OrgStruct o set o.status = 0 where o.orgId in :orgIds")
    int disableByIds(@Param("orgIds") Collection<Long> orgIds);

    /**
     * unsets the role as default org role wherever it is one
     */
    @Modifying
    @Transactional
    @Query("update OrgStruct o set o.defaultOrgRoleId = null where o.defaultOrgRoleId = :roleId")
    int clearDefaultOrgRoleId(@Param("roleId") Long roleId);
}
