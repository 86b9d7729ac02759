/*
 * Answers resource queries that need only some attributes: the query's specification and attribute
 * list go to TupleQueries, and each tuple is then turned into a Resource by the mapper
 * TupleQueries builds for that class, as a page or as a sorted list.
 */
package com.calnelor.dao;

import com.calnelor.api.model.ResourceModel;
import com.calnelor.entity.Resource;
import com.calnelor.query.ResourceQueryHelper;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Repository;

import javax.persistence.EntityManager;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Reads only the query's attributes of the matching resources, each on a new Resource.
 */
@Repository
public class ResourceCustomizedDao {

    /**
     * Injected through the constructor and used by both queries.
     */
    private final EntityManager entityManager;

    public ResourceCustomizedDao(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public Page<Resource> findAttributes(ResourceModel.Request.Query query, Pageable pageable) {
        // Page.map converts the content and keeps the page's number, size and total.
        return TupleQueries.page(entityManager, Resource.class, ResourceQueryHelper.querySpecification(query),
                        query.getAttributes(), pageable)
                .map(TupleQueries.mapper(Resource.class));
    }

    public List<Resource> findAttributes(ResourceModel.Request.Query query, Sort sort) {
        // Same query without paging, in the caller's sort order.
        return TupleQueries.list(entityManager, Resource.class, ResourceQueryHelper.querySpecification(query),
                        query.getAttributes(), sort).stream()
                .map(TupleQueries.mapper(Resource.class))
                .collect(Collectors.toList());
    }
}
