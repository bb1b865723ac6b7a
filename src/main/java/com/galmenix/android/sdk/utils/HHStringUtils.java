package com.galmenix.android.sdk.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class HHStringUtils {

    /**
     * Joins the entries as "key=value" with "&amp;", keys in ascending order. Entries with a null
     * key or value are left out.
     *
     * @param encode true to URL-encode each value (UTF-8)
     */
    public static String createLinkString(HashMap<String, Object> params, boolean encode) {
        if (params == null || params.isEmpty()) return "";
        List<String> keys = new ArrayList<>();
        for (String key : params.keySet()) {
            if (key != null && params.get(key) != null) keys.add(key);
        }
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            String value = String.valueOf(params.get(key));
            if (encode) {
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported.
                }
            }
            if (sb.length() > 0) sb.append('&');
            sb.append(key).append('=').append(value);
        }
        return sb.toString();
    }
}
