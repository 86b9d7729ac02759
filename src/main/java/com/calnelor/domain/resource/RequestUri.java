/*
 * Pairs an API URL pattern with its HTTP method, so the same path under GET and POST counts as two
 * addresses.
 */
package com.calnelor.domain.resource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * A service API address: its URL (pattern) and HTTP method.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RequestUri {

    private String requestUri;

    private RequestMethod requestMethod;
}
