/*
 * Runs organization-user auto-binding off the caller's thread through a Guava AsyncEventBus that
 * executes on the injected thread pool. afterPropertiesSet must run first, because it creates the
 * bus and registers the listener. autoBindParentUsers checks the ids and posts a Context holding
 * them and the post time. The listener logs pool statistics, waits the configured delay and then
 * calls orgUserService.autoBindUsers. Exceptions thrown by the subscriber go to the bus's handler
 * and are only logged.
 */
package com.calnelor.business.tenant.service;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.ThreadPoolExecutor;

import lombok.Builder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 异步自动绑定组织用户
 */
@Service
public class AsyncOrgUserService implements InitializingBean, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(AsyncOrgUserService.class);

    /**
     * 自动绑定组织用户前等待的毫秒数
     */
    @Value("${xforce.tenant.auto-bind-org-user-sleep-mills:3000}")
    private Long autoBindOrgUserSleepMills;

    /**
     * Built in afterPropertiesSet rather than at construction, because the executor field is
     * injected only after the constructor runs; it stays null until then.
     */
    private AsyncEventBus asyncEventBus;
    @Autowired
    private ThreadPoolExecutor threadPoolExecutor;
    @Autowired
    private OrgUserService orgUserService;

    @Override
    public void afterPropertiesSet() {
        // The handler logs exceptions thrown by subscriber methods; they never reach the code that
        // posted the event.
        asyncEventBus = new AsyncEventBus(threadPoolExecutor, (exception, context) -> logger.error(exception.getMessage(), exception));
        asyncEventBus.register(new AsyncProcessListener());
    }

    public void autoBindParentUsers(Long tenantId, Long orgId) {
        logger.info("tenantId:{}, orgId: {}", tenantId, orgId);
        // Null or zero ids are dropped here; negative ids get past this check, but the listener
        // only binds when orgId is greater than 0.
        if (tenantId == null || tenantId == 0 || orgId == null || orgId == 0) {
            logger.info("tenantId == 0 || orgId == 0, return");
            return;
        }
        // startTime records the post moment, so the listener can log how long the event sat in the
        // pool's queue.
        Context context = Context.builder()
            .tenantId(tenantId)
            .orgId(orgId)
            .startTime(System.currentTimeMillis())
            .build();
        // Any exception thrown while posting, such as the executor refusing the task, is logged
        // and rethrown as an IllegalArgumentException with a server-busy message.
        try {
            asyncEventBus.post(context);
        } catch (Exception e) {
            logger.error("asyncExcelProcess:" + e.getMessage(), e);
            throw new IllegalArgumentException("导入数据失败，当前服务器繁忙，请稍后重试");
        }
    }

    @Override
    public void destroy() {

    }

    static class Context {
        long tenantId;
        long orgId;
        long startTime;

        @Builder
        Context(final long tenantId, final long orgId, final long startTime) {
            this.tenantId = tenantId;
            this.orgId = orgId;
            this.startTime = startTime;
        }
    }

    /**
     * Kept as an inner, non-static class so it can read the outer bean's pool, delay setting and
     * OrgUserService.
     */
    protected class AsyncProcessListener {
        @Subscribe
        public void doProcess(Context context) {
            logger.info("AsyncOrgUserService:current active thread={}, max thread count={},current queue size={},task count={},completed task count={}",
                threadPoolExecutor.getActiveCount(),
                threadPoolExecutor.getLargestPoolSize(),
                threadPoolExecutor.getQueue().size(),
                threadPoolExecutor.getTaskCount(),
                threadPoolExecutor.getCompletedTaskCount()
            );
            // waitTime is the number of milliseconds between posting and the start of handling,
            // which is mostly time spent queued in the pool.
            logger.info("AsyncProcessListener.doProcess, context.tenantId = {}, context.orgId = {}, waitTime={}", context.tenantId, context.orgId, System.currentTimeMillis() - context.startTime);
            if (context.orgId > 0){
                try{
                    // Holds binding back by autoBindOrgUserSleepMills, which is 3000 ms unless
                    // configured otherwise.
                    Thread.sleep(autoBindOrgUserSleepMills);
                } catch (InterruptedException e) {
                    logger.warn(e.getMessage());
                    // Restores the interrupt flag that Thread.sleep cleared, so the pool thread
                    // still sees the interrupt.
                    Thread.currentThread().interrupt();
                } finally {
                    try{
                        // Called from finally, so binding still runs when the sleep is
                        // interrupted; a failure here is only logged as a warning.
                        orgUserService.autoBindUsers(context.tenantId, context.orgId, context.startTime);
                    } catch (Exception e) {
                        logger.warn(e.getMessage());
                    }
                }

            }

        }
    }

}
