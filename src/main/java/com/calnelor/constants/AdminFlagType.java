/*
 * Integer codes for an admin flag: YES is 1, NO is 0.
 */
package com.calnelor.constants;

public interface AdminFlagType {
    Integer YES=1;
    Integer NO=0;
}
