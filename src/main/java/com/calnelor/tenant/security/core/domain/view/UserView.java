/*
 * Holder of Jackson views. Because UserInfo extends View.Info, fields tagged with View.Info are
 * also written when serializing with UserInfo.
 */
package com.calnelor.tenant.security.core.domain.view;

import io.geewit.core.jackson.view.View;

/**
 * Jackson views for users.
 */
public interface UserView {

    interface UserInfo extends View.Info {
    }
}
