/*
 * Declares the paged and the sorted form of the attribute-only org query; OrgStructTupleDaoImpl
 * implements both and OrgStructDao inherits them.
 */
package com.calnelor.dao;

import com.calnelor.api.model.OrgModel;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

import javax.persistence.Tuple;
import java.util.List;

/**
 * Part of {@link OrgStructDao}: selects only the query's attributes of the matching orgs.
 */
public interface OrgStructTupleDao {

    Page<Tuple> findTuples(OrgModel.Request.Query query, Pageable pageable);

    List<Tuple> findTuples(OrgModel.Request.Query query, Sort sort);
}
