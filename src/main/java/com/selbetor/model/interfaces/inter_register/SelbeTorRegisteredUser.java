package com.selbetor.model.interfaces.inter_register;

import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.domain.model.ResultPassHelper;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The account holder. Lookups answer null when no user matches; the user comes with his
 * patients and his ECG device.
 */
public interface SelbeTorRegisteredUser {

    @GET("/registeredUser/{idCardNo}")
    RegisteredUser getRegisteredUser(@Header("Authorization")String authorization, @Path("idCardNo")String idCardNo);

    @GET("/registeredUser/cellPhone/{cellPhone}")
    RegisteredUser getByCellPhoneInConsumer(@Header("Authorization")String authorization, @Path("cellPhone")String cellPhone);

    /**
     * The user the device with this serial number is bound to.
     */
    @GET("/registeredUser/deviceSerial/{serialNo}")
    RegisteredUser getByDeviceSerial(@Header("Authorization")String authorization, @Path("serialNo")String serialNo);

    /**
     * Name "exist" when a user already has this cell phone.
     */
    @GET("/registeredUser/phoneExists/{cellPhone}")
    ResultPassHelper checkIfPhoneExists(@Header("Authorization")String authorization, @Path("cellPhone")String cellPhone);

    /**
     * cascade: the linked records are saved with the user (on register the user himself becomes
     * his first patient). notify: an sms tells the user about the change; null means no.
     */
    @POST("/registeredUser")
    RegisteredUser registerRegisteredUser(@Header("Authorization")String authorization, @Body RegisteredUser registeredUser,
                                          @Query("cascade")Boolean cascade, @Query("notify")Boolean notify);

    /**
     * With cascade the patient set and the device in the body replace the stored ones.
     */
    @PUT("/registeredUser")
    RegisteredUser updateRegisteredUser(@Header("Authorization")String authorization, @Body RegisteredUser registeredUser,
                                        @Query("cascade")Boolean cascade, @Query("notify")Boolean notify);

    /**
     * Name "success", or value "not_available" when the patient is already in this family.
     */
    @POST("/registeredUser/{idCardNo}/patients/{patientIdCardNo}")
    ResultPassHelper bindPatient(@Header("Authorization")String authorization, @Path("idCardNo")String idCardNo,
                                 @Path("patientIdCardNo")String patientIdCardNo);

    /**
     * Both passwords are MD5 hashes. Value "success", or name "error" with the reason as value.
     */
    @PUT("/registeredUser/{idCardNo}/password")
    ResultPassHelper changeOldPassword(@Header("Authorization")String authorization, @Path("idCardNo")String idCardNo,
                                       @Query("oldPassword")String oldPassword, @Query("newPassword")String newPassword);

    /**
     * Name "success" once the user has no device any more.
     */
    @PUT("/registeredUser/{idCardNo}/unbindDevice")
    ResultPassHelper unbindDevice(@Header("Authorization")String authorization, @Path("idCardNo")String idCardNo,
                                  @Query("reason")String reason, @Query("operator")String operator);

}
