package com.galmenix.android.sdk.config;

public class NetEnvironmental {
    /**
     * SDK 服务端地址. Every SDK request goes to this base plus its path; the app may point it at
     * its own server. It always ends with "/".
     */
    private static String baseUrl = "http://127.0.0.1:8089/roundoctor/hh/";

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String url) {
        if (url == null || url.isEmpty()) return;
        baseUrl = url.endsWith("/") ? url : url + "/";
    }

    /**
     * The test environment is the same flag as dev mode, which HHDoctor.init sets from
     * options.dev.
     */
    public static boolean isTest() {
       return GlobalConfig.isDevMode();
    }
}
