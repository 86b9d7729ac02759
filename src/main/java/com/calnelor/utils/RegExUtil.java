/*
 * Static checks that trim a value and then match it whole against an e-mail or a mainland mobile
 * pattern; a null value is refused before any matching.
 */
package com.calnelor.utils;

import java.util.regex.Pattern;

/**
 * Format checks for account names. A null or blank value matches nothing.
 */
public class RegExUtil {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9_.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");
    // Mainland mobile number: 11 digits starting with 1 and a second digit from 3 to 9.
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    private RegExUtil() {
    }

    public static boolean checkEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    public static boolean checkMobile(String mobile) {
        return mobile != null && MOBILE.matcher(mobile.trim()).matches();
    }
}
