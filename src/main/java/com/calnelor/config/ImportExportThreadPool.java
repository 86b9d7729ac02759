/*
 * One process-wide executor, built when the class is first loaded and reached through get(). Its
 * threads are daemons named import-export-, so they never keep the JVM from exiting.
 */
package com.calnelor.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * The executor that Excel import and export jobs, and the parts they split their rows into, run on.
 * Tasks never wait in a queue: a job that waits for its own parts cannot starve the pool, and when
 * every thread is busy the submitting thread runs the task itself. Every task runs with the
 * submitting thread's MDC and current user, as the async executors' tasks do.
 */
public final class ImportExportThreadPool {

    /**
     * Callers split their rows into about this many parts.
     */
    public static final int CORE_POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors());

    /**
     * E.g. 8 processors give 8 core and 32 maximum threads; a single processor gives 2 and 8.
     */
    private static final int MAX_POOL_SIZE = CORE_POOL_SIZE * 4;

    private static final CustomizableThreadFactory THREAD_FACTORY = new CustomizableThreadFactory("import-export-");

    static {
        // Static initializers run top to bottom, so this block sets daemon mode before EXECUTOR
        // below takes the factory.
        THREAD_FACTORY.setDaemon(true);
    }

    /**
     * A SynchronousQueue only hands a task straight to a thread, so a task starts at once on an
     * idle or newly created thread up to the maximum, and otherwise CallerRunsPolicy runs it on
     * the submitter.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
            60L, TimeUnit.SECONDS, new SynchronousQueue<>(), THREAD_FACTORY, new ThreadPoolExecutor.CallerRunsPolicy()) {
        @Override
        public void execute(Runnable command) {
            // A task run on the submitter sets and then restores that thread's own context, so the
            // decoration works the same there.
            super.execute(AsyncExecutorConfig.CALLER_CONTEXT.decorate(command));
        }
    };

    /**
     * Static-only holder; never instantiated.
     */
    private ImportExportThreadPool() {
    }

    public static ExecutorService get() {
        return EXECUTOR;
    }
}
