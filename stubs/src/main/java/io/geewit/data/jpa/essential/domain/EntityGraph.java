package io.geewit.data.jpa.essential.domain;

/**
 * Stand-in for the outside library's entity graph reference, written from its callers: names a
 * {@code @NamedEntityGraph} that a repository loads as the fetch graph of its query.
 */
public interface EntityGraph {

    /**
     * @return the name of the entity's named graph
     */
    String getName();
}
