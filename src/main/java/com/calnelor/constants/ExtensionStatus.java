/*
 * Static integer flags for extension state: 1 is ENABLE, 0 is DIABLED.
 */
package com.calnelor.constants;

public class ExtensionStatus {


    public final static  Integer ENABLE = 1;
    public final static  Integer DIABLED = 0;
}
