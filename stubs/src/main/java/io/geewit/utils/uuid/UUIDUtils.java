package io.geewit.utils.uuid;

/**
 * Stand-in for the outside library's UUID helper, written from its callers: random codes.
 */
public final class UUIDUtils {

    private UUIDUtils() {
    }

    /**
     * A random UUID as 32 hex characters, without dashes.
     */
    public static String randomUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
