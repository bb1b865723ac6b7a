package com.galmenix.android.sdk.config;

public class NetEnvironmental {
    /**
     * The test environment is the same flag as dev mode, which HHDoctor.init sets from
     * options.dev.
     */
    public static boolean isTest() {
       return GlobalConfig.isDevMode();
    }
}
