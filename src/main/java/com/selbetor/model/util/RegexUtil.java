/*
 * Checks whether a whole string is a mainland mobile number by pattern match; null returns false.
 */
package com.selbetor.model.util;

import java.util.regex.Pattern;

public class RegexUtil {

    /** Mainland mobile number: 11 digits, "1" then 3..9. */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean phone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }
}
