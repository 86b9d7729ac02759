/*
 * Brackets every handled request: preHandle puts five request values into the MDC, and
 * afterCompletion removes the same five keys.
 */
package com.calnelor.config.interceptor;

import com.calnelor.constants.ActionTrailConstants;
import com.calnelor.utils.IpUtils;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Puts the request's trace id, url, method, ip and path under the MDC keys that
 * ActionTrailEventListener reads, and clears them when the request ends.
 */
@Component
public class LogInterceptor implements HandlerInterceptor {

    public static final String TRACE_ID_HEADER = "X-Trace-Id";

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // A caller's non-blank trace header is kept, so one id follows the call across services;
        // otherwise a random UUID without dashes (32 hex characters) is used.
        String traceId = StringUtils.defaultIfBlank(request.getHeader(TRACE_ID_HEADER), UUID.randomUUID().toString().replace("-", ""));
        MDC.put(ActionTrailConstants.TRACE_ID, traceId);
        MDC.put(ActionTrailConstants.URL, request.getRequestURL().toString());
        MDC.put(ActionTrailConstants.METHOD, request.getMethod());
        MDC.put(ActionTrailConstants.IP, IpUtils.getIp(request));
        MDC.put(ActionTrailConstants.PATH, request.getRequestURI());
        // Always true, so the interceptor never stops a request.
        return true;
    }

    /**
     * Runs even when the handler threw; removing only these keys leaves other MDC entries alone,
     * and tasks already handed to the async executors keep their own copy.
     */
    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // Pooled request threads are reused, so without these removals the next request on the
        // thread would carry this request's trace id and path until its own preHandle ran.
        MDC.remove(ActionTrailConstants.TRACE_ID);
        MDC.remove(ActionTrailConstants.URL);
        MDC.remove(ActionTrailConstants.METHOD);
        MDC.remove(ActionTrailConstants.IP);
        MDC.remove(ActionTrailConstants.PATH);
    }
}
