/*
 * Lombok data holder for one package and resource set pair, carrying both sides' ids, codes and
 * names plus appId. A package with several sets therefore spans several objects.
 */
package com.calnelor.dto.resource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A service package with one of its resource sets.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServicePackageResourceSetDTO {

    private Long servicePackageId;

    private String servicePackageCode;

    private String servicePackageName;

    private Long resourcesetId;

    private String resourcesetCode;

    private String resourcesetName;

    private Long appId;
}
