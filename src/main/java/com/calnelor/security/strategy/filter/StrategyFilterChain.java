/*
 * Holds one login context and a list of filters, sorts the list in place at each doFilters call,
 * and runs the filters in turn against the shared context. All filters must be added before
 * doFilters.
 */
package com.calnelor.security.strategy.filter;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * Runs the added filters on one login context by ascending priority. It stops at the first filter
 * that fails the login (throwing IllegalArgumentException with its message), or that asks for a
 * second factor (the context then holds the ticket and no token).
 */
public class StrategyFilterChain<T extends LoginRequest> {

    @Getter
    private final LoginContext<T> loginContext;

    private final List<StrategyFilter<T>> filters = new ArrayList<>();

    @Builder
    private StrategyFilterChain(LoginContext<T> loginContext) {
        this.loginContext = loginContext;
    }

    public void addFilter(StrategyFilter<T> filter) {
        filters.add(filter);
    }

    public void doFilters() {
        filters.sort(Comparator.comparingInt(StrategyFilter::getPriority));
        for (StrategyFilter<T> filter : filters) {
            filter.doFilter(loginContext);
            // Failure is checked before the ticket, so a filter that both fails and sets a ticket
            // still throws.
            if (loginContext.isFailed()) {
                throw new IllegalArgumentException(loginContext.getMessage());
            }
            // A ticket ends the chain without an exception, and the later filters do not run.
            if (loginContext.getTicket() != null) {
                return;
            }
        }
    }
}
