package com.selbetor.testsupport;

/** Valid resident ID numbers and phone numbers for tests. */
public final class Ids {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK = "10X98765432";

    private Ids() {
    }

    /** An 18-digit ID of Beijing with the given birth date (yyyyMMdd) and sequence (odd = male). */
    public static String idCard(String birth, int sequence) {
        String first17 = "110101" + birth + String.format("%03d", sequence);
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (first17.charAt(i) - '0') * WEIGHTS[i];
        }
        return first17 + CHECK.charAt(sum % 11);
    }
}
