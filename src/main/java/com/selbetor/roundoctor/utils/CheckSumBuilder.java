/*
 * getCheckSum joins the three inputs and hands them to encode, which hashes their UTF-8 bytes and
 * writes each digest byte as two hex digits, 40 characters in all.
 */
package com.selbetor.roundoctor.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signature for the video-doctor ECG forward (headers Nonce / CurTime / CheckSum): the lower-case
 * hex SHA-1 of appSecret + nonce + curTime.
 */
public class CheckSumBuilder {

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'};

    private CheckSumBuilder() {
    }

    public static String getCheckSum(String appSecret, String nonce, String curTime) {
        // A null input counts as empty, so ("s", null, "1") hashes "s1".
        return encode("SHA1", nullToEmpty(appSecret) + nullToEmpty(nonce) + nullToEmpty(curTime));
    }

    private static String encode(String algorithm, String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] bytes = digest.digest(value.getBytes(Charset.forName("UTF-8")));
            StringBuilder buf = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // The high nibble comes first, and masking with 0x0f drops sign extension. Byte
                // 0xA5 (-91) >> 4 is -6, & 0x0f gives 10, so 'a'; then -91 & 0x0f gives 5, so '5'.
                buf.append(HEX_DIGITS[(b >> 4) & 0x0f]);
                buf.append(HEX_DIGITS[b & 0x0f]);
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
