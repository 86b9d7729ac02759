package io.geewit.data.jpa.essential.repository;

import io.geewit.data.jpa.essential.domain.EntityGraph;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.transaction.annotation.Transactional;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Stand-in for the outside library's repository base class, written from its callers: a
 * {@link SimpleJpaRepository} that also runs the {@link EntityGraphJpaSpecificationExecutor}
 * finders, giving the named graph as the {@code javax.persistence.fetchgraph} hint. A graph name
 * that the entity does not declare is not applied (the query runs with the mapping's fetch plan).
 */
@Transactional(readOnly = true)
public class EntityGraphJpaRepositoryImpl<T, ID> extends SimpleJpaRepository<T, ID>
        implements EntityGraphJpaSpecificationExecutor<T, ID> {

    static final String FETCH_GRAPH_HINT = "javax.persistence.fetchgraph";

    private final EntityManager entityManager;

    public EntityGraphJpaRepositoryImpl(JpaEntityInformation<T, ?> entityInformation, EntityManager entityManager) {
        super(entityInformation, entityManager);
        this.entityManager = entityManager;
    }

    @Override
    public Optional<T> findById(ID id, EntityGraph entityGraph) {
        return Optional.ofNullable(entityManager.find(getDomainClass(), id, hints(entityGraph)));
    }

    @Override
    public Optional<T> findOne(Specification<T> spec, EntityGraph entityGraph) {
        TypedQuery<T> query = applyGraph(getQuery(spec, Sort.unsorted()), entityGraph);
        try {
            return Optional.of(query.setMaxResults(2).getSingleResult());
        } catch (NoResultException e) {
            return Optional.empty();
        }
    }

    @Override
    public List<T> findAll(Specification<T> spec, EntityGraph entityGraph) {
        return findAll(spec, Sort.unsorted(), entityGraph);
    }

    @Override
    public List<T> findAll(Specification<T> spec, Sort sort, EntityGraph entityGraph) {
        return applyGraph(getQuery(spec, sort), entityGraph).getResultList();
    }

    @Override
    public Page<T> findAll(Specification<T> spec, Pageable pageable, EntityGraph entityGraph) {
        TypedQuery<T> query = applyGraph(getQuery(spec, pageable), entityGraph);
        if (pageable.isUnpaged()) {
            return new PageImpl<>(query.getResultList());
        }
        return readPage(query, getDomainClass(), pageable, spec);
    }

    private TypedQuery<T> applyGraph(TypedQuery<T> query, EntityGraph entityGraph) {
        hints(entityGraph).forEach(query::setHint);
        return query;
    }

    /**
     * The fetch-graph hint for the named graph, or no hint when the entity has no graph of that name.
     */
    private Map<String, Object> hints(EntityGraph entityGraph) {
        if (entityGraph == null || entityGraph.getName() == null) {
            return Collections.emptyMap();
        }
        boolean declared = entityManager.getEntityGraphs(getDomainClass()).stream()
                .anyMatch(graph -> entityGraph.getName().equals(graph.getName()));
        if (!declared) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap(FETCH_GRAPH_HINT, entityManager.getEntityGraph(entityGraph.getName()));
    }
}
