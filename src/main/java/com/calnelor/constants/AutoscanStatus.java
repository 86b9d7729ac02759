/*
 * Integer status codes from 1 to 4; no zero code exists.
 */
package com.calnelor.constants;

/**
 * 自动扫描状态
 */
public interface AutoscanStatus {
    Integer CREATED = 1;
    Integer DONE = 2;
    Integer FAILED = 3;
    Integer INVALID = 4;
}
