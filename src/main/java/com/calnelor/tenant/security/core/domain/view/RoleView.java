/*
 * Holder of Jackson views. Because RoleInfo extends View.Info, fields tagged with View.Info are
 * also written when serializing with RoleInfo.
 */
package com.calnelor.tenant.security.core.domain.view;

import io.geewit.core.jackson.view.View;

/**
 * Jackson views for roles.
 */
public interface RoleView {

    interface RoleInfo extends View.Info {
    }
}
