/*
 * Immutable export parameters; the builder's param(key, value) adds one entry, and params() reads
 * the map built from those entries.
 */
package com.calnelor.business.excel;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;
import lombok.experimental.Accessors;

/**
 * The parameters of an asynchronous export, handed to its handler through the job's context.
 */
@Getter
@Accessors(fluent = true)
@Builder
public class QueryParam {

    @Singular("param")
    private final Map<String, Object> params;
}
