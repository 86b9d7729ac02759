/*
 * Lombok data holder for a service API's access rule. The two flags are boxed Booleans, so each
 * can be null as well as true or false.
 */
package com.calnelor.domain.resource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Set;

/**
 * What a service API asks of a caller: one of the resource codes, unless it skips authentication
 * or authorization.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RequestUriAuthz {

    private Set<String> resourceCodes;

    private Boolean skipAuthentication;

    private Boolean skipAuthorization;
}
