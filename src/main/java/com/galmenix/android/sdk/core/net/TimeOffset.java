/*
 * Stores one static long offset, zero until it is set and reset to zero by clearOffset.
 */
package com.galmenix.android.sdk.core.net;

public class TimeOffset {
    private static long offset;

    public static void setOffset(long offset) {
        TimeOffset.offset = offset;
    }
    public static void clearOffset() {TimeOffset.offset = 0;}

    public static long getOffset() {return offset;}

}
