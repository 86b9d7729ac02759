/*
 * Checks that the listed controllers are fully wired into Spring MVC. Every public instance method
 * must be a registered handler whose patterns sit under GLOBAL or CURRENT. No two handlers
 * anywhere in the mapping may answer the same normalized route. The registered mappings are read
 * once and used two ways: inverted by Java method for the first check and grouped by route for the
 * second.
 */
package com.calnelor.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.business.account.controller.AccountController;
import com.calnelor.business.account.controller.DidiAccountController;
import com.calnelor.business.company.controller.CompanyApplyController;
import com.calnelor.business.company.controller.CompanyHistoryController;
import com.calnelor.business.company.controller.CompanyServiceController;
import com.calnelor.business.tenant.controller.GradingRoleController;
import com.calnelor.business.tenant.controller.OrgRoleController;
import com.calnelor.business.tenant.controller.OrgUserController;
import com.calnelor.business.tenant.controller.PreRoleController;
import com.calnelor.support.ApiTest;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

class HandlerMappingTest extends ApiTest {

    /**
     * Only these controllers are checked for unmapped methods, but the routes of every registered
     * handler take part in the clash check.
     */
    private static final List<Class<?>> CONTROLLERS = List.of(AccountController.class, DidiAccountController.class,
            CompanyApplyController.class, CompanyHistoryController.class, CompanyServiceController.class,
            GradingRoleController.class, OrgRoleController.class, OrgUserController.class, PreRoleController.class);

    @Autowired
    @Qualifier("requestMappingHandlerMapping")
    private RequestMappingHandlerMapping handlerMapping;

    @Test
    void everyControllerHandlerIsMappedWithoutClash() {
        Map<RequestMappingInfo, HandlerMethod> mappings = handlerMapping.getHandlerMethods();
        Map<Method, RequestMappingInfo> byMethod = new HashMap<>();
        // Method equality compares declaring class, name and parameter types, so the methods
        // returned by getDeclaredMethods match these keys.
        mappings.forEach((info, handler) -> byMethod.put(handler.getMethod(), info));

        List<String> unmapped = new ArrayList<>();
        for (Class<?> controller : CONTROLLERS) {
            for (Method method : controller.getDeclaredMethods()) {
                // Static, non-public and synthetic methods can't be request handlers, so they are
                // skipped instead of being reported.
                if (!Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers()) || method.isSynthetic()) {
                    continue;
                }
                RequestMappingInfo info = byMethod.get(method);
                if (info == null) {
                    // Unmapped methods are collected rather than failed at once, so one run lists
                    // every missing handler.
                    unmapped.add(controller.getSimpleName() + "." + method.getName());
                } else {
                    // Each pattern must start with one of the two prefixes followed by a slash,
                    // and the method's signature labels any failure.
                    assertThat(info.getPatternValues()).as(method.toString())
                            .isNotEmpty().allMatch(pattern -> pattern.startsWith(GLOBAL + "/") || pattern.startsWith(CURRENT + "/"));
                }
            }
        }
        assertThat(unmapped).isEmpty();

        Map<String, List<String>> routes = new TreeMap<>();
        // The key joins the HTTP methods, the path with every {variable} reduced to {}, and the
        // params, headers, consumes and produces conditions. For example, GET /a/{id} and GET
        // /a/{code} both become GET /a/{} and clash, while the same path with different params or
        // media types stays distinct.
        mappings.forEach((info, handler) -> info.getPatternValues().forEach(pattern -> routes
                .computeIfAbsent(info.getMethodsCondition() + " " + pattern.replaceAll("\\{[^}]*}", "{}") + " " + info.getParamsCondition()
                        + info.getHeadersCondition() + info.getConsumesCondition() + info.getProducesCondition(), key -> new ArrayList<>())
                .add(handler.toString())));
        // A clash is any key reached by two or more handlers, and the failure shows the route with
        // the handlers that share it.
        assertThat(routes.entrySet()).filteredOn(route -> route.getValue().size() > 1).isEmpty();
    }
}
