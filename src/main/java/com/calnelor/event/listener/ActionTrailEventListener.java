/*
 * Sends an audit record to ActionTrailClient after a Company, Tenant, OrgStruct or RoleUserRel is
 * saved. The listener runs on an async executor and does nothing unless app.isPaas is true. It
 * gathers the tenant id from the entity, the trace id, URL, IP, HTTP method and path from the MDC,
 * and the current user from UserInfoHolder. These go into a MetricEvent whose request body is the
 * entity serialized as JSON. Any failure is logged rather than propagated.
 */
package com.calnelor.event.listener;

import com.google.common.collect.Lists;
import com.calnelor.client.ActionTrailClient;
import com.calnelor.client.vo.MetricEvent;
import com.calnelor.client.vo.Response;
import com.calnelor.constants.ActionTrailConstants;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.geewit.web.utils.JsonUtils;

import java.lang.reflect.Method;
import java.util.List;

import javax.persistence.Column;

import lombok.extern.slf4j.Slf4j;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 *
 * 实体信息保存/更新后 异步记录审计信息
 *
 */
@Slf4j
@Component
public class ActionTrailEventListener {

    private final ActionTrailClient actionTrailClient;

    /**
     * When the property is absent, this defaults to true, so auditing is on.
     */
    @Value("${app.isPaas:true}")
    private boolean isPaas;

    public ActionTrailEventListener(ActionTrailClient actionTrailClient) {
        this.actionTrailClient = actionTrailClient;
    }

    @Async("threadPoolTaskExecutor")
    @EventListener(
        classes = EntityPostSaveEvent.class,
        condition = "event.source instanceof T(com.calnelor.entity.Company) || event.source instanceof T(com.calnelor.entity.Tenant) || event.source instanceof T(com.calnelor.entity.OrgStruct) || event.source instanceof T(com.calnelor.entity.RoleUserRel)"
    )
    public <T> void actionTrailListener(EntityPostSaveEvent<T> event) {
        if (!isPaas) {
            return;
        }
        try {
            Long tenantId = getTenant(event.getSource());

            // MDC values are per thread, so these reads see whatever the executing thread's MDC
            // holds. A missing key yields null.
            String traceId = MDC.get(ActionTrailConstants.TRACE_ID);

            String url = MDC.get(ActionTrailConstants.URL);

            String ip = MDC.get(ActionTrailConstants.IP);

            String method = MDC.get(ActionTrailConstants.METHOD);

            String path = MDC.get(ActionTrailConstants.PATH);

            IAuthorizedUser iAuthorizedUser = UserInfoHolder.get();

            // The trace id becomes the event id, and the revision type name, such as INSERT or
            // UPDATE, becomes the event type.
            MetricEvent metricEvent = new MetricEvent.Builder()
                    .eventId(traceId)
                    .tenantId(tenantId)
                    .userInfo(iAuthorizedUser)
                    .eventType(event.getRevisionType().name())
                    .build();

            String body = JsonUtils.toJson(event.getSource());

            metricEvent.setRequestBody(body);

            metricEvent.setHost(ip);

            metricEvent.setHttpMethod(method);

            metricEvent.setUri(url);

            metricEvent.setPath(path);

            saveAction(metricEvent);
        } catch (Exception e) {
            log.error("actionTrailListenerEvent error", e);
        }

    }

    /**
     * Wraps the single event in a one-element list for the client. The response is only logged at
     * debug level, and client errors are logged without being rethrown.
     */
    private void saveAction(MetricEvent metricEvent) {
        try {
            log.debug("saveAction request body:{}", JsonUtils.toJson(metricEvent));
            List<MetricEvent> list = Lists.newArrayList(metricEvent);

            Response response = actionTrailClient.saveAction(list);
            log.debug("saveAction response,traceId:{},body:{}", metricEvent.getEventId(), JsonUtils.toJson(response));
        } catch (Exception e) {
            log.error("SaveAction error", e);

        }

    }

    private Long getTenant(Object obj) {
        Long tenantId = 0L;
        Class<?> doClass = obj.getClass();
        try {

            for (Method method : doClass.getMethods()) {
                Column column = method.getAnnotation(Column.class);

                if (null != column && "tenant_id".equals(column.name()) && method.getName().startsWith("get")) {
                    method.setAccessible(true);
                    tenantId = (Long) method.invoke(obj);
                    return tenantId;
                }
            }
        } catch (Exception e) {
            log.error("actionTrailListenerEvent error getTenant", e);
        }
        return tenantId;
    }
}
