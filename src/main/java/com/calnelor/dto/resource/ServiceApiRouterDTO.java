/*
 * Lombok data holder for a route: its id, name, path and serviceUrl, with both constructors.
 */
package com.calnelor.dto.resource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A route that service APIs are matched under.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServiceApiRouterDTO {

    private Long routeId;

    private String routeName;

    private String routePath;

    private String serviceUrl;
}
