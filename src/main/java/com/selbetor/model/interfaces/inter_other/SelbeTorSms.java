package com.selbetor.model.interfaces.inter_other;

import com.selbetor.model.domain.model.ResultPassHelper;

import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Sms verification codes. The code requests answer with the sms key as value; the key then goes
 * to verifyCode together with the code the user typed.
 */
public interface SelbeTorSms {

    @POST("/sms/verify/register/{cellPhone}")
    ResultPassHelper patientAppRegisterInConsumerVerify(@Path("cellPhone")String cellPhone, @Query("appType")String appType);

    /**
     * idCardNo may be empty; then the phone is not matched against a user here.
     */
    @POST("/sms/verify/changePassword/{cellPhone}")
    ResultPassHelper patientAppChangePasswordVerify(@Path("cellPhone")String cellPhone, @Query("idCardNo")String idCardNo,
                                                    @Query("appType")String appType);

    /**
     * Value "verify_passed" when the code matches the one sent under smsKey.
     */
    @GET("/sms/verify/{smsKey}")
    ResultPassHelper verifyCode(@Path("smsKey")String smsKey, @Query("code")String code);

}
