package com.selbetor.model.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;

public class DataUtil {

    /** checkIdType: a mainland mobile number. */
    private static final int TYPE_PHONE = 1;
    /** checkIdType: a resident ID number. */
    private static final int TYPE_ID_CARD = 2;

    /**
     * Tells what a login name is: 1 for a mobile number, 2 for a valid ID card number, -1 for
     * anything else (also null or empty).
     */
    public static int checkIdType(String userId) {
        if (RegexUtil.phone(userId)) {
            return TYPE_PHONE;
        }
        if (IDCardValidator.isValidateIDCard(userId)) {
            return TYPE_ID_CARD;
        }
        return -1;
    }

    /** UTF-8 URL encoding of a query value; null gives "". */
    public static String urlEncode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Big-endian 16-bit samples (lead data of version 0 records); a trailing odd byte is dropped. */
    public static short[] toShortArray(byte[] bytes) {
        if (bytes == null) {
            return new short[0];
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        short[] out = new short[bytes.length / 2];
        buffer.asShortBuffer().get(out);
        return out;
    }

    /** Big-endian 32-bit samples (lead data of version 1 records); trailing partial bytes are dropped. */
    public static int[] toIntArray(byte[] bytes) {
        if (bytes == null) {
            return new int[0];
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        int[] out = new int[bytes.length / 4];
        buffer.asIntBuffer().get(out);
        return out;
    }
}
