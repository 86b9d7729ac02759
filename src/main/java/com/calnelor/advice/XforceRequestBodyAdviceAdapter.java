/*
 * Logs every request body that Spring MVC converts for a controller parameter, one line per body.
 * supports accepts every parameter, so afterBodyRead runs for each successfully read body and
 * calls logRequest. logRequest joins the URI, HTTP method, client IP, the masked query string, the
 * caller identity from the holders and the body's toString into one info line. filterSensitiveLog
 * masks a query parameter whose name is exactly password. A failure while logging is caught, so
 * the body still reaches the controller.
 */
package com.calnelor.advice;

import com.calnelor.tenant.security.core.context.ClientInfoHolder;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.utils.IpUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;

@ControllerAdvice
public class XforceRequestBodyAdviceAdapter extends RequestBodyAdviceAdapter {

    private static final Logger log = LoggerFactory.getLogger(XforceRequestBodyAdviceAdapter.class);
    /**
     * Spring resolves this injected request to the request being handled on the current thread,
     * which is why one singleton advice can read per-request data.
     */
    @Autowired
    HttpServletRequest httpServletRequest;

    private static final String PASSWORD = "password";

    @Override
    public boolean supports(MethodParameter methodParameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Returning true makes every @RequestBody parameter pass through this advice, whatever its
        // type or converter.
        return true;
    }

    /**
     * 请求数据读取前
     */
    @Override
    public HttpInputMessage beforeBodyRead(HttpInputMessage inputMessage, MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) throws IOException {
        return super.beforeBodyRead(inputMessage, parameter, targetType, converterType);
    }

    /**
     * 请求数据转换后
     */
    @Override
    public Object afterBodyRead(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Logging sits in its own try block so that a failure in IP lookup, the holders or the
        // body's toString is only logged and never stops the body from being bound.
        try {
            logRequest(httpServletRequest, body);
        } catch (Exception e) {
            log.error("error while logging request info:{}", e.getMessage());
        }
        // The converted body is passed on unchanged, so this advice only observes and never alters
        // what the controller receives.
        return super.afterBodyRead(body, inputMessage, parameter, targetType, converterType);
    }

    @Override
    public Object handleEmptyBody(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Spring calls this method instead of afterBodyRead when the body is empty, so those
        // requests are not logged.
        return super.handleEmptyBody(body, inputMessage, parameter, targetType, converterType);
    }

    private void logRequest(HttpServletRequest request, Object body) {
        String remoteIp = IpUtils.getIp(request);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("REQUEST INFO:");
        stringBuilder.append("path = [").append(request.getRequestURI()).append("(").append(request.getMethod()).append(")")
                .append("];");
        stringBuilder.append("remoteIp=[").append(remoteIp).append("]").append(";");
        String queryString = request.getQueryString();
        if (queryString != null) {
            // Query pairs are rewritten to ';' separators before masking because
            // filterSensitiveLog splits on ';'.
            queryString = queryString.replace("&", ";");
            queryString = filterSensitiveLog(queryString);
            stringBuilder.append("queryString = [").append(queryString).append("];");
        }
        // A user from UserInfoHolder takes priority; the client id is logged only when no user is
        // present.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (authorizedUser != null) {
            stringBuilder.append("userId = [").append(authorizedUser.getId()).append("];")
                    .append("tenantId = [").append(authorizedUser.getTenantId()).append("];");
        } else {
            String clientId = ClientInfoHolder.get();
            if (clientId != null) {
                stringBuilder.append("clientId=[").append(clientId).append("];");
            }
        }
        if (body != null) {
            stringBuilder.append("body = [").append(body).append("];");
        }
        log.info(stringBuilder.toString());
    }

    private String filterSensitiveLog(String source) {
        if (StringUtils.isBlank(source)) {
            return null;
        } else {
            // A source with no "password" substring anywhere is returned as it came in, without
            // the trailing ';' the split path adds.
            if (!source.contains(PASSWORD)) {
                return source;
            } else {
                StringBuilder sb = new StringBuilder();
                String[] elements = source.split(";");
                // Each pair is rebuilt with a trailing ';'. Only a pair whose name equals
                // "password" exactly is replaced; "passwordHint=x" is kept as it is. Example:
                // "a=1;password=secret" becomes "a=1;pwdlength=6;".
                Arrays.stream(elements).forEach(item -> {

                    String[] kv = item.split("=");
                    if (!kv[0].equals(PASSWORD)) {
                        sb.append(item).append(";");
                    } else {
                        sb.append("pwdlength").append("=");

                        // A bare "password" with no '=' yields a single-element array and is
                        // logged as pwdlength=0.
                        if (kv.length < 2) {
                            sb.append(0).append(";");
                        } else {
                            if (StringUtils.isNotBlank(kv[1])) {
                                sb.append(kv[1].length());
                            } else {
                                sb.append(0);
                            }
                            sb.append(";");
                        }
                    }
                });
                return sb.toString();
            }
        }
    }
}
