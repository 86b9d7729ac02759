package com.calnelor.api.model;

/**
 * Tree lookups of orgs.
 */
public class TreeModel {

    /**
     * Which relatives of an org come with it.
     */
    public enum OrgScope {
        /** the org only */
        SELF,
        /** the org with its ancestors */
        ANCESTOR,
        /** the org with its descendants */
        DESCENDANT
    }
}
