package io.geewit.data.jpa.essential.domain;

/**
 * Stand-in for the outside library's entity graph factory, written from its callers:
 * {@code EntityGraphs.named("User.graph")}.
 */
public final class EntityGraphs {

    private EntityGraphs() {
    }

    public static EntityGraph named(String name) {
        return new NamedEntityGraph(name);
    }

    private static final class NamedEntityGraph implements EntityGraph {
        private final String name;

        private NamedEntityGraph(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
