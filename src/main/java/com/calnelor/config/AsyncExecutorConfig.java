/*
 * Defines two pools sized from the same xforce.async properties: a Spring ThreadPoolTaskExecutor
 * and a plain JDK ThreadPoolExecutor. Both wrap every task in CALLER_CONTEXT, which captures MDC
 * and UserInfoHolder on the submitting thread and installs them on the worker only while the task
 * runs. Sharing the sizes means both pools grow the same way, and each has its own threads and
 * queue.
 */
package com.calnelor.config;

import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskDecorator;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The executors that @Async("threadPoolTaskExecutor") and @Async("threadPoolExecutor") name.
 * Both run each task with the submitting thread's MDC and current user, which the async
 * listeners read.
 */
@Configuration
public class AsyncExecutorConfig {

    /**
     * With the defaults, 8 threads serve the queue, extra threads up to 32 start only once 1000
     * tasks are already queued, and past that new tasks are rejected by both pools' default abort
     * policy.
     */
    @Value("${xforce.async.core-pool-size:8}")
    private int corePoolSize;

    @Value("${xforce.async.max-pool-size:32}")
    private int maxPoolSize;

    @Value("${xforce.async.queue-capacity:1000}")
    private int queueCapacity;

    @Bean
    public ThreadPoolTaskExecutor threadPoolTaskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(corePoolSize);
        executor.setMaxPoolSize(maxPoolSize);
        executor.setQueueCapacity(queueCapacity);
        executor.setThreadNamePrefix("async-task-");
        // The decorator runs at submit time, on the submitting thread, which is what lets it
        // capture that thread's context.
        executor.setTaskDecorator(CALLER_CONTEXT);
        return executor;
    }

    /** A plain ThreadPoolExecutor, as AsyncOrgUserService injects it by that type. */
    @Bean
    public ThreadPoolExecutor threadPoolExecutor() {
        // Threads above the core size end after 60 idle seconds; core threads stay.
        return new ThreadPoolExecutor(corePoolSize, maxPoolSize, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(queueCapacity), new CustomizableThreadFactory("async-pool-")) {
            @Override
            public void execute(Runnable command) {
                // Wrapping in execute also covers submit and invokeAll, since the JDK's
                // AbstractExecutorService routes them through execute.
                super.execute(CALLER_CONTEXT.decorate(command));
            }
        };
    }

    /**
     * Takes the caller's MDC and current user when the task is handed over, sets them around the
     * task, and puts back what the running thread held before. ImportExportThreadPool uses it too.
     */
    static final TaskDecorator CALLER_CONTEXT = task -> {
        // Captured when decorate is called, on the submitting thread; the MDC map is a copy, so
        // later changes by the caller do not reach the task.
        Map<String, String> mdc = MDC.getCopyOfContextMap();
        IAuthorizedUser user = UserInfoHolder.get();
        return () -> {
            // Pool threads are reused, so the worker's own context is kept to put back; without it
            // one task's user and trace id would stay on the thread for the next task.
            Map<String, String> previousMdc = MDC.getCopyOfContextMap();
            IAuthorizedUser previousUser = UserInfoHolder.get();
            setContext(mdc, user);
            try {
                task.run();
            } finally {
                // In finally so the worker is restored even when the task throws.
                setContext(previousMdc, previousUser);
            }
        };
    };

    private static void setContext(Map<String, String> mdc, IAuthorizedUser user) {
        // A null map means the source thread had no MDC, so the worker's is cleared rather than
        // left in place; likewise a null user clears the holder.
        if (mdc == null) {
            MDC.clear();
        } else {
            MDC.setContextMap(mdc);
        }
        if (user == null) {
            UserInfoHolder.clear();
        } else {
            UserInfoHolder.put(user);
        }
    }
}
