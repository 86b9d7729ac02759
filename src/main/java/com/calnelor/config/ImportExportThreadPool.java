package com.calnelor.config;

import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The executor that Excel import and export jobs, and the parts they split their rows into, run on.
 * Tasks never wait in a queue: a job that waits for its own parts cannot starve the pool, and when
 * every thread is busy the submitting thread runs the task itself.
 */
public final class ImportExportThreadPool {

    /**
     * Callers split their rows into about this many parts.
     */
    public static final int CORE_POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors());

    private static final int MAX_POOL_SIZE = CORE_POOL_SIZE * 4;

    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();

    private static final ThreadFactory THREAD_FACTORY = runnable -> {
        Thread thread = new Thread(runnable, "import-export-" + THREAD_NUMBER.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    };

    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
            60L, TimeUnit.SECONDS, new SynchronousQueue<>(), THREAD_FACTORY, new ThreadPoolExecutor.CallerRunsPolicy());

    private ImportExportThreadPool() {
    }

    public static ExecutorService get() {
        return EXECUTOR;
    }

    /**
     * The task, to run with the user who is current now, so that the services it calls keep that
     * user's scope on the pool's threads. The running thread's own user is put back afterwards.
     */
    public static Runnable withCurrentUser(Runnable task) {
        IAuthorizedUser user = UserInfoHolder.get();
        return () -> {
            IAuthorizedUser previous = UserInfoHolder.get();
            UserInfoHolder.put(user);
            try {
                task.run();
            } finally {
                if (previous == null) {
                    UserInfoHolder.clear();
                } else {
                    UserInfoHolder.put(previous);
                }
            }
        };
    }
}
