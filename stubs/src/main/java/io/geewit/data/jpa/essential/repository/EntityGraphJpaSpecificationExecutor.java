package io.geewit.data.jpa.essential.repository;

import io.geewit.data.jpa.essential.domain.EntityGraph;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.repository.NoRepositoryBean;

import java.util.List;
import java.util.Optional;

/**
 * Stand-in for the outside library's entity-graph repository methods, written from their callers:
 * the usual finders with an {@link EntityGraph} that is loaded as the query's fetch graph.
 * {@link EntityGraphJpaRepositoryImpl} (the repositories' base class) implements them.
 */
@NoRepositoryBean
public interface EntityGraphJpaSpecificationExecutor<T, ID> {

    Optional<T> findById(ID id, EntityGraph entityGraph);

    Optional<T> findOne(Specification<T> spec, EntityGraph entityGraph);

    List<T> findAll(Specification<T> spec, EntityGraph entityGraph);

    List<T> findAll(Specification<T> spec, Sort sort, EntityGraph entityGraph);

    Page<T> findAll(Specification<T> spec, Pageable pageable, EntityGraph entityGraph);
}
