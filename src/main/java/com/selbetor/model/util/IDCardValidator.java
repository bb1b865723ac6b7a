package com.selbetor.model.util;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Resident ID number of the mainland (GB 11643): 18 characters = 6-digit region code, birth date
 * yyyyMMdd, 3-digit sequence (odd = male) and an ISO 7064 MOD 11-2 check character (0-9 or X).
 * Old 15-digit numbers (birth date yyMMdd in the 19xx years, no check character) are accepted
 * when region and date are valid.
 */
public class IDCardValidator {

    /** Province codes, the first two digits of the region code. */
    private static final Set<String> PROVINCES = new HashSet<>(Arrays.asList(
            "11", "12", "13", "14", "15",
            "21", "22", "23",
            "31", "32", "33", "34", "35", "36", "37",
            "41", "42", "43", "44", "45", "46",
            "50", "51", "52", "53", "54",
            "61", "62", "63", "64", "65",
            "71", "81", "82", "91"));

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] CHECK = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    public static boolean isValidateIDCard(String idCard) {
        if (idCard == null) {
            return false;
        }
        String id = idCard.trim().toUpperCase();
        if (id.length() == 18) {
            if (!id.substring(0, 17).matches("\\d{17}") || !id.substring(17).matches("[0-9X]")) {
                return false;
            }
            if (!PROVINCES.contains(id.substring(0, 2))) {
                return false;
            }
            if (!validDate(Integer.parseInt(id.substring(6, 10)), Integer.parseInt(id.substring(10, 12)),
                    Integer.parseInt(id.substring(12, 14)))) {
                return false;
            }
            return checkChar(id.substring(0, 17)) == id.charAt(17);
        }
        if (id.length() == 15) {
            if (!id.matches("\\d{15}") || !PROVINCES.contains(id.substring(0, 2))) {
                return false;
            }
            return validDate(1900 + Integer.parseInt(id.substring(6, 8)), Integer.parseInt(id.substring(8, 10)),
                    Integer.parseInt(id.substring(10, 12)));
        }
        return false;
    }

    /** ISO 7064 MOD 11-2 check character of the first 17 digits. */
    static char checkChar(String first17) {
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (first17.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK[sum % 11];
    }

    /** A real calendar date from 1900-01-01 up to today. */
    private static boolean validDate(int year, int month, int day) {
        if (year < 1900 || month < 1 || month > 12 || day < 1) {
            return false;
        }
        if (day > DateUtils.getDayOfMonth(year, month)) {
            return false;
        }
        Calendar birth = Calendar.getInstance();
        birth.clear();
        birth.set(year, month - 1, day);
        return !birth.after(Calendar.getInstance());
    }
}
