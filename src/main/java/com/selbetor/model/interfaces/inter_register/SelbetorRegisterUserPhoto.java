package com.selbetor.model.interfaces.inter_register;

import com.selbetor.model.domain.model.RegisteredUserPhoto;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

/**
 * The account holder's own photo. The lookup answers null when there is none; create and update
 * answer the stored record.
 */
public interface SelbetorRegisterUserPhoto {

    @GET("/registeredUserPhoto/{idCardNo}")
    RegisteredUserPhoto getRegisteredUserPhotoById(@Header("Authorization")String authorization, @Path("idCardNo")String idCardNo);

    @POST("/registeredUserPhoto")
    RegisteredUserPhoto createRegisteredUserPhoto(@Header("Authorization")String authorization, @Body RegisteredUserPhoto registeredUserPhoto);

    @PUT("/registeredUserPhoto")
    RegisteredUserPhoto updateRegisteredUserPhoto(@Header("Authorization")String authorization, @Body RegisteredUserPhoto registeredUserPhoto);

}
