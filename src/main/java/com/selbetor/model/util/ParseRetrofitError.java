/*
 * Turns an exception from a Retrofit call into a ResultPassHelper named error. Its value becomes
 * invalid_client or unauthorized_client when the JSON error field in the response body says so,
 * and stays timeout otherwise.
 */
package com.selbetor.model.util;

import com.selbetor.model.domain.model.ResultPassHelper;

import java.io.InputStream;

import org.json.JSONObject;

import retrofit.RetrofitError;

public class ParseRetrofitError {

    public static ResultPassHelper parse(Exception exception){
        ResultPassHelper resultPassHelper = new ResultPassHelper();
        resultPassHelper.setName("error");
        // timeout is the fallback: a non-Retrofit exception, no response, unreadable JSON, a
        // missing error key, or another error string such as invalid_grant leaves it unchanged.
        resultPassHelper.setValue("timeout");
        if(exception instanceof RetrofitError){
            RetrofitError error = (RetrofitError) exception;
            try {
                InputStream inputStream = error.getResponse().getBody().in();
                byte[] bodyarray = new byte[inputStream.available()];
                inputStream.read(bodyarray);
                String body = new String(bodyarray);
                JSONObject jsonObject = new JSONObject(body);
                String errorBody = jsonObject.getString("error");
                resultPassHelper.setName("error");
                if(errorBody.equals("invalid_client")) {
                    resultPassHelper.setValue("invalid_client");
                }
                else if(errorBody.equals("unauthorized_client")){
                    resultPassHelper.setValue("unauthorized_client");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultPassHelper;
    }
}
