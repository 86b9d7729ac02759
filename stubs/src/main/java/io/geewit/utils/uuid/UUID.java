package io.geewit.utils.uuid;

/**
 * Stand-in for the outside library's UUID type, written from its callers: a random (version 4)
 * UUID whose text form is the usual 36-character one.
 */
public final class UUID {

    private final java.util.UUID value;

    private UUID(java.util.UUID value) {
        this.value = value;
    }

    public static UUID randomUUID() {
        return new UUID(java.util.UUID.randomUUID());
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
