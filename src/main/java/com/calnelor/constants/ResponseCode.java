/*
 * Success and failure as strings "1" and "0", with success also as Integer 1.
 */
package com.calnelor.constants;

public class ResponseCode {
    public static String SUCCESS = "1";
    public static String FAIL ="0";
    public static Integer SUCCESS_INT = 1;


}
