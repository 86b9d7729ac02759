/*
 * Implements the OrgStructTupleDao fragment by passing the org query's specification, its own
 * attribute list and the ORG selector to TupleQueries, once for a page and once for a sorted list.
 */
package com.calnelor.dao;

import com.calnelor.api.model.OrgModel;
import com.calnelor.entity.OrgStruct;
import com.calnelor.query.OrgQueryHelper;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

import javax.persistence.EntityManager;
import javax.persistence.Tuple;
import java.util.List;

public class OrgStructTupleDaoImpl implements OrgStructTupleDao {

    /**
     * Injected through the constructor and shared by both queries.
     */
    private final EntityManager entityManager;

    public OrgStructTupleDaoImpl(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * "org" selects the whole org.
     */
    private static final TupleQueries.Selector<OrgStruct> ORG = (root, query, builder, attribute) ->
            "org".equals(attribute) ? root : null;

    @Override
    public Page<Tuple> findTuples(OrgModel.Request.Query query, Pageable pageable) {
        // The attribute list is taken from the query as given, not built here.
        return TupleQueries.page(entityManager, OrgStruct.class, OrgQueryHelper.querySpecification(query),
                query.getAttributes(), pageable, ORG);
    }

    @Override
    public List<Tuple> findTuples(OrgModel.Request.Query query, Sort sort) {
        return TupleQueries.list(entityManager, OrgStruct.class, OrgQueryHelper.querySpecification(query),
                query.getAttributes(), sort, ORG);
    }
}
