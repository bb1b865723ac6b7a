package com.selbetor.model.interfaces.inter_other;

import com.selbetor.model.domain.enumutil.AppType;
import com.selbetor.model.domain.model.AppVersion;
import com.selbetor.model.domain.model.ResultPassHelper;

import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Calls made before the user holds a token, so none of them sends an Authorization header.
 */
public interface SelbetorTokenFree {

    /**
     * Records which app version and device the user runs. The reply is not read.
     */
    @POST("/public/appInfo")
    ResultPassHelper uploadInfo(@Query("appType")String appType, @Query("idCardNo")String idCardNo,
                                @Query("version")String version, @Query("device")String device);

    /**
     * The newest version of the app that is higher than versionCode, or null when the app is up
     * to date.
     */
    @GET("/public/appVersion/latest")
    AppVersion getNewVersion(@Query("appType")AppType appType, @Query("versionCode")int versionCode);

    /**
     * Name "exist" when a user already has this ID card number; value "format_error" when the number
     * is not a valid ID card number.
     */
    @GET("/public/idCardExists/{idCardNo}")
    ResultPassHelper checkIDCardExists(@Path("idCardNo")String idCardNo);

    /**
     * Resets the password after an sms code check. smsKey is the value of the code request; the
     * value of the reply is "success" or the reason of the failure.
     */
    @POST("/public/changePassword")
    ResultPassHelper regUserChangePassword(@Query("cellPhone")String cellPhone, @Query("smsKey")String smsKey,
                                           @Query("password")String password, @Query("idCardNo")String idCardNo);

}
