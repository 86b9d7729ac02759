/*
 * Lombok data holder that identifies an API by URL, Spring RequestMethod and routeId. An API
 * granted by several codes appears once per code.
 */
package com.calnelor.dto.resource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * A service API (URL and method) with one resource code that grants it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServiceApiResourceCodeVo {

    private Long serviceApiId;

    private String serviceApiUrl;

    private RequestMethod requestMethod;

    private Long routeId;

    private String resourceCode;
}
