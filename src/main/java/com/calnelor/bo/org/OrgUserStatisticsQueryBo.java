/*
 * Lombok @Data bean that carries the set of org ids to count users for.
 */
package com.calnelor.bo.org;

import lombok.Data;

import java.util.Set;

/**
 * The orgs whose users are counted.
 */
@Data
public class OrgUserStatisticsQueryBo {

    private Set<Long> orgIds;
}
