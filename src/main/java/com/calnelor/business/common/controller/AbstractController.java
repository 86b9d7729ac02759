/*
 * Abstract base that field-injects the role and user services with @Autowired, so subclasses reach
 * them as protected fields.
 */
package com.calnelor.business.common.controller;

import com.calnelor.business.tenant.service.RoleService;
import com.calnelor.business.tenant.service.UserService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Services that the role controllers share.
 */
public abstract class AbstractController {

    @Autowired
    protected RoleService roleService;

    @Autowired
    protected UserService userService;
}
