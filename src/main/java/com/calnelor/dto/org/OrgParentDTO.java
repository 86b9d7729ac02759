/*
 * Lombok data pair of an org id and its name, with no-argument and all-field constructors.
 */
package com.calnelor.dto.org;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The id and name of a parent org.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrgParentDTO {

    private Long orgId;

    private String orgName;
}
