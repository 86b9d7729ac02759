/*
 * Lombok data holder joining a resource with one service API, so a resource granting several APIs
 * appears in several objects. requestMethod uses Spring's RequestMethod enum.
 */
package com.calnelor.dto.resource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * A resource with one of the service APIs it grants.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResourceServiceApiDTO {

    private Long resourceId;

    private String resourceCode;

    private String resourceName;

    private Long appId;

    private Long serviceApiId;

    private String serviceApiName;

    private String serviceApiUrl;

    private RequestMethod requestMethod;

    private Long routeId;
}
