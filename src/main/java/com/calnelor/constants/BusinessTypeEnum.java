/*
 * Business type enum that currently holds one constant, COMPANY_MOVE_TENANT.
 */
package com.calnelor.constants;

public enum BusinessTypeEnum {
    COMPANY_MOVE_TENANT
    ;
}
