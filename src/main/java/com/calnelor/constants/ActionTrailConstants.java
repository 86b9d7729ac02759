/*
 * Keys that ActionTrailEventListener uses to read request details from the SLF4J MDC.
 */
package com.calnelor.constants;

public class ActionTrailConstants {

    public static final String TRACE_ID = "traceId";
    public static final String URL = "url";
    public static final String METHOD = "method";
    public static final String IP = "ip";
    public static final String PATH = "path";

}
