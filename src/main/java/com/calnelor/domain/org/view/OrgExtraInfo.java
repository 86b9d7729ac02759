/*
 * Chooses the optional extras loaded along with an org.
 */
package com.calnelor.domain.org.view;

/**
 * The extras an org lookup can load, as bits of an extraInfoDimension (BinaryUtils): extensions
 * (1) and direct children (2).
 */
public enum OrgExtraInfo {
    extentions,
    children
}
