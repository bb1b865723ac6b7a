/*
 * Retrofit interface that asks the server for third agencies by name; the authorization string
 * goes unchanged into the Authorization header.
 */
package com.selbetor.model.interfaces.inter_other;

import com.selbetor.model.domain.model.ThirdAgency;

import java.util.List;

import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Query;

public interface SelbeTorThirdAgency {

    /**
     * Agencies whose name equals name.
     */
    @GET("/thirdAgency")
    List<ThirdAgency> query(@Header("Authorization")String authorization, @Query("name")String name);

}
