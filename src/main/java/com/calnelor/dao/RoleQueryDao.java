package com.calnelor.dao;

import com.calnelor.api.model.RoleModel;
import com.calnelor.domain.tenant.RoleExportDto;
import com.calnelor.domain.tenant.RoleRelAccountExportDto;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

import javax.persistence.Tuple;
import java.util.List;

/**
 * Part of {@link RoleDao}: attribute (tuple) pages and the rows of the role exports.
 */
public interface RoleQueryDao {

    /**
     * only the query's attributes of the matching roles
     */
    Page<Tuple> findTuples(RoleModel.Request.Query query, Pageable pageable);

    /**
     * The tenant's roles (only the export's roleIds when set) with each of their resource sets.
     *
     * @param sort the rows' order (by the role's properties); null for the roles' order
     */
    List<RoleExportDto> findRolesResourcesetRel(Long tenantId, RoleModel.Request.Export query, Sort sort);

    /**
     * The tenant's roles (only the export's roleIds when set) with each user (and account) holding them.
     *
     * @param sort the rows' order (by the role's properties); null for the roles' order
     */
    List<RoleRelAccountExportDto> findRolesRelAccount(Long tenantId, RoleModel.Request.Export query, Sort sort);
}
