/*
 * Integer operation codes: VIRTUAL is 1, NODE is 2, NODE_USER_REL is 3.
 */
package com.calnelor.constants;

public interface OperationType {
    Integer VIRTUAL=1;
    Integer NODE=2;
    Integer NODE_USER_REL=3;
}
