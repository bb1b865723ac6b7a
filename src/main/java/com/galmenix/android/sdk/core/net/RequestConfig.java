package com.galmenix.android.sdk.core.net;

import com.android.volley.Request;
import com.galmenix.android.sdk.config.NetEnvironmental;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * One SDK request: a POST of a JSON body to NetEnvironmental's base URL plus a path.
 */
public class RequestConfig {
    /**
     * Raw body; JsonRequest sends it instead of mBody when set.
     */
    public byte[] mBodyByte;
    /**
     * Body object, sent as JSON.
     */
    public Object mBody;
    private final String path;
    private final Type type;

    /**
     * @param path   path under the base URL, e.g. "user/login"
     * @param params request values; the common params and "sign" are added to them
     * @param type   the Gson type of the answer, an HHModel of the expected data
     */
    public RequestConfig(String path, HashMap<String, Object> params, Type type) {
        this.path = path;
        this.type = type;
        HashMap<String, Object> body = NetParams.addCommonParams(params);
        body.put("sign", NetParams.getCommonSign());
        this.mBody = body;
    }

    public int requestMethod() {
        return Request.Method.POST;
    }

    public String getRequestUrl() {
        return NetEnvironmental.getBaseUrl() + path;
    }

    /**
     * Answers come as plain JSON.
     */
    public boolean decrypt() {
        return false;
    }

    public boolean print() {
        return true;
    }

    public Type parserJsonType() {
        return type;
    }
}
