package com.calnelor.domain.user.view;

/**
 * Extra data that can be loaded with a user. Each constant is one bit of an extraInfoDimension
 * mask (BinaryUtils: the first constant is 1, the second 2, ...), so the order must not change.
 */
public enum ExtraInfo {
    /** the orgs the user belongs to */
    currentOrgs,
    /** the user's orgs (filled from the same data as currentOrgs) */
    orgs,
    /** the companies among the user's orgs */
    companies,
    /** the user's orgs and their ancestors */
    parentOrgs,
    /** the companies among the user's orgs and their ancestors */
    parentCompanies,
    /** the companies related to the user */
    relatedCompanies,
    /** the resource codes the user holds */
    resources,
    /** the service packages behind the user's resources */
    packages,
    /** the resource entities behind the user's resource codes */
    resourceDetail
}
