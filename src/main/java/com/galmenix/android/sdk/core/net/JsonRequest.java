/*
 * Volley request that sends a JSON body and parses a JSON envelope into HHModel, delivering only
 * its data to the caller. Volley calls getBody and getHeaders while sending, then
 * parseNetworkResponse on a network thread, then deliverResponse or deliverError. The parse step
 * clears requestInfo in its finally block, so the body must be built before the reply is parsed.
 * After delivery, all references to the listeners are dropped.
 */
package com.galmenix.android.sdk.core.net;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.galmenix.android.sdk.config.GlobalConfig;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.galmenix.android.sdk.model.HHModel;
import com.orhanobut.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class JsonRequest<T> extends Request<T> {
    private final Gson gson = new Gson();
    private Response.Listener<T> listener;
    private Response.ErrorListener errorListener;
    private RequestConfig requestInfo;

    public JsonRequest(RequestConfig requestInfo, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // A null error listener goes to the superclass; errors reach errorListener through the
        // deliverError override instead.
        super(requestInfo.requestMethod(), requestInfo.getRequestUrl(), null);
        this.listener = listener;
        this.errorListener = errorListener;
        this.requestInfo = requestInfo;
        if (isPrint()) Logger.e("request url------->" + requestInfo.getRequestUrl());
        //添加超时处理，超时时间15秒，不重试
        setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, 1.0F));
    }

    @Override
    public byte[] getBody() {
        try {
            if (null != requestInfo.mBodyByte) return requestInfo.mBodyByte;
            if (null != requestInfo.mBody) {
                String str = new Gson().toJson(requestInfo.mBody);
                if (GlobalConfig.debugMode && GlobalConfig.isDevMode())
                    Logger.e(str);
                return str.getBytes("UTF-8");
            }
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return null;
    }

    @Override
    public Map<String, String> getHeaders() {
        return NetParams.getHeaders();
    }

    @Override
    protected void deliverResponse(T t) {
        // References are cleared only when a listener existed, the same as on the error path.
        if (null != listener) {
            listener.onResponse(t);
            clearReferences();
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if (GlobalConfig.debugMode && null != error) {
            Log.e("HH", "" + error.getMessage());
        }
        if (null != errorListener) {
            errorListener.onErrorResponse(error);
            clearReferences();
        }
    }

    /**
     * 响应完毕清理引用
     */
    private void clearReferences() {
        errorListener = null;
        listener = null;
        requestInfo = null;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Decryption runs before JSON parsing when the config asks for it. A null decrypt
            // result makes model null, which ends in the generic catch as a VolleyError.
            if (requestInfo.decrypt()) {
                jsonString = HHSecurityInfo.instance.decrypt(jsonString);
            }
            if (isPrint() && GlobalConfig.isDevMode())
                Logger.e(jsonString);
            HHModel model = gson.fromJson(jsonString, requestInfo.parserJsonType());
            // Only status 200 succeeds, and only model.data is delivered, cast unchecked to T. For
            // example, status 500 with error_msg "busy" becomes a VolleyError whose message is
            // "busy".
            if (model.status == 200) {
                return Response.success((T) model.data, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                model.error();
                if (requestInfo.print()) Logger.e(model.error_msg);
                // A 401 is also reported to HHNetApplactionConfig before the error is returned.
                if (model.status == 401) {
                    HHNetApplactionConfig.notifyError(model.status, model.error_msg);
                }
                return Response.error(new VolleyError(model.error_msg, null));
            }
        } catch (UnsupportedEncodingException e) {
            Logger.e(e.toString());
            return Response.error(new VolleyError(e));
        } catch (JsonSyntaxException je) {
            Logger.e(je.toString());
            return Response.error(new ParseError(je));
        } catch (Exception e) {
            Logger.e(e.toString());
            return Response.error(new VolleyError(e));
        }finally {
            requestInfo = null;
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    /**
     * Requires both the per-request print flag and global debugMode; it reads requestInfo, so it
     * only works until parsing finishes.
     */
    private boolean isPrint() {
        return requestInfo.print() && GlobalConfig.debugMode;
    }
}
