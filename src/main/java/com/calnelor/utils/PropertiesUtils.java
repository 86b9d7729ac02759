/*
 * Holds the template codes that message sends are keyed by, as string constants; the private
 * constructor keeps the class from being instantiated.
 */
package com.calnelor.utils;

/**
 * Template codes of the message service.
 */
public final class PropertiesUtils {

    /** e-mail telling a new account its login and password */
    public static final String EMAIL_USER_CREATE = "EMAIL_USER_CREATE";

    /** SMS telling a new account its login and password */
    public static final String SMS_USER_CREATE = "SMS_USER_CREATE";

    private PropertiesUtils() {
    }
}
