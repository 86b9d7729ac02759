/*
 * Picks the client address from proxy headers before falling back to the address of the direct
 * peer.
 */
package com.calnelor.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * The client's address as the proxies in front of the service report it.
 */
public class IpUtils {

    private IpUtils() {
    }

    /**
     * The first address of X-Forwarded-For, else X-Real-IP, else the remote address.
     */
    public static String getIp(HttpServletRequest request) {
        String forwardedFor = request.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(forwardedFor)) {
            // X-Forwarded-For lists the client first and each proxy after it, so "a, b" gives "a".
            return StringUtils.substringBefore(forwardedFor, ",").trim();
        }
        String realIp = request.getHeader("X-Real-IP");
        if (StringUtils.isNotBlank(realIp)) {
            return realIp.trim();
        }
        // Without proxy headers, this is the address of whatever connected directly.
        return request.getRemoteAddr();
    }
}
