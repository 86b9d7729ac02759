package io.geewit.data.jpa.essential.web.servlet;

import org.springframework.web.context.request.WebRequest;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the outside library's request helper, written from its callers: collects the
 * request parameters whose names start with a prefix (such as {@code search_}), prefix removed.
 * A parameter with one value maps to that string, one with several to the array.
 */
public final class Servlets {

    private Servlets() {
    }

    public static Map<String, Object> getParametersStartingWith(WebRequest request, String prefix) {
        Map<String, Object> params = new TreeMap<>();
        String start = prefix == null ? "" : prefix;
        Iterator<String> names = request.getParameterNames();
        while (names.hasNext()) {
            String name = names.next();
            if (!name.startsWith(start)) {
                continue;
            }
            String[] values = request.getParameterValues(name);
            if (values == null || values.length == 0) {
                continue;
            }
            params.put(name.substring(start.length()), values.length > 1 ? values : values[0]);
        }
        return params;
    }
}
