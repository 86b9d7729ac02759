/*
 * Spreads work over the import/export thread pool. It cuts a list into consecutive parts and runs
 * the consumer on each part as its own task. The combined future lets the caller wait for all of
 * them.
 */
package com.calnelor.utils;

import com.calnelor.config.ImportExportThreadPool;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.apache.commons.collections4.ListUtils;

public final class BatchUtils {

    private BatchUtils() {
    }

    /**
     * Splits the list into about one part per core thread of the import/export pool and hands each
     * part to the consumer on that pool, with the caller's current user. The future completes when
     * every part is done, and completes exceptionally if any part failed.
     */
    public static <T> CompletableFuture<Void> doBatchAsync(List<T> list, Consumer<List<T>> consumer) {
        if (list == null || list.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        // Integer division: with a pool size of 4, a list of 10 gets parts of 2, so five tasks. A
        // list no longer than the pool size gets one task per element.
        int partitionSize = list.size() > ImportExportThreadPool.CORE_POOL_SIZE ? list.size() / ImportExportThreadPool.CORE_POOL_SIZE : 1;
        // ListUtils.partition returns views of the given list, so the list must not be changed
        // until the future completes.
        CompletableFuture<?>[] futures = ListUtils.partition(list, partitionSize).stream()
                .map(part -> CompletableFuture.runAsync(() -> consumer.accept(part), ImportExportThreadPool.get()))
                .toArray(CompletableFuture[]::new);
        return CompletableFuture.allOf(futures);
    }
}
