/*
 * Holds the permission name for receiving push messages as a string constant.
 */
package com.selbetor.roundoctor;

public final class Manifest {

    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.selbetor.roundoctor.permission.MIPUSH_RECEIVE";
    }
}
