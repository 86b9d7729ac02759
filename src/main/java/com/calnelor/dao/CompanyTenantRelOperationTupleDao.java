/*
 * Declares tuple queries for company-tenant relation operations joined to their company's host
 * tenant.
 */
package com.calnelor.dao;

import com.calnelor.api.model.CompanyTenantRelOperationModel;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import javax.persistence.Tuple;

/**
 * Part of {@link CompanyTenantRelOperationDao}: each matching operation (alias "operation") with
 * the requested values of its company's host tenant ("hostTenantId", "hostTenantCode",
 * "hostTenantName").
 */
public interface CompanyTenantRelOperationTupleDao {

    /**
     * One page of tuples; read each element by its alias, e.g. tuple.get("hostTenantCode"), as the
     * element order is not part of the contract.
     */
    Page<Tuple> findTuples(CompanyTenantRelOperationModel.Request.Query query, Pageable pageable);

    /**
     * the first matching row; a tuple of nulls when nothing matches
     */
    Tuple findTuple(CompanyTenantRelOperationModel.Request.Query query);
}
