package com.selbetor.model.interfaces.inter_other;

import com.selbetor.model.domain.model.AuthToken;

import retrofit.http.POST;
import retrofit.http.Query;

/**
 * OAuth token endpoint. It takes no Authorization header: the credentials travel as query
 * parameters and a failure is thrown as RetrofitError, whose JSON body "error" field
 * ("invalid_client", "unauthorized_client") ParseRetrofitError reads.
 */
public interface SelbeTorToken {

    /**
     * userType "RegisteredUser": user is the ID card number or the cell phone and secret the MD5 of
     * the password. userType "AppUserRegister": user is the cell phone and secret the sms key that
     * the register code request returned.
     */
    @POST("/oauth/token")
    AuthToken authorize(@Query("grant_type")String grantType, @Query("userType")String userType,
                        @Query("user")String user, @Query("secret")String secret);

}
