/*
 * Looks up a value for a request in a map keyed by URL and method. It first tries key equality,
 * then Ant-style path patterns ranked by how specific they are.
 */
package com.calnelor.utils;

import com.calnelor.domain.resource.RequestUri;
import org.springframework.util.AntPathMatcher;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;

/**
 * Finds the service API entry that a request (URL and HTTP method) hits, as Spring MVC matches
 * mappings: an entry without a method takes every method.
 */
public class RequestMappingHelper {

    private static final AntPathMatcher PATH_MATCHER = new AntPathMatcher();

    private RequestMappingHelper() {
    }

    /**
     * The value mapped to the request, or null when none matches. An equal URL wins; unless
     * exactMatch is set, the stored URLs are then tried as path patterns ("/users/{id}",
     * "/files/**"), the most specific matching pattern winning.
     */
    public static <T> T lookupRequestUri(RequestUri requestUri, Map<RequestUri, T> requestUriMap, boolean exactMatch) {
        if (requestUri == null || requestUri.getRequestUri() == null || requestUriMap == null || requestUriMap.isEmpty()) {
            return null;
        }
        String path = requestUri.getRequestUri();
        // an entry naming the method comes before one taking every method
        T direct = requestUriMap.get(requestUri);
        // When the request has no method, the first lookup already used a null method, so a second
        // lookup would only repeat it.
        if (direct == null && requestUri.getRequestMethod() != null) {
            direct = requestUriMap.get(new RequestUri(path, null));
        }
        if (direct != null) {
            return direct;
        }
        // Exact mode stops here, so "/users/5" never reaches a "/users/{id}" entry.
        if (exactMatch) {
            return null;
        }
        Comparator<String> specificity = PATH_MATCHER.getPatternComparator(path);
        return requestUriMap.keySet().stream()
                .filter(key -> key.getRequestUri() != null && methodMatches(key, requestUri)
                        && PATH_MATCHER.match(key.getRequestUri(), path))
                .min(Comparator.comparing(RequestUri::getRequestUri, specificity)
                        .thenComparing(key -> key.getRequestMethod() == null))
                .map(requestUriMap::get)
                .orElse(null);
    }

    private static boolean methodMatches(RequestUri mapped, RequestUri requested) {
        return mapped.getRequestMethod() == null || Objects.equals(mapped.getRequestMethod(), requested.getRequestMethod());
    }
}
