package com.selbetor.model.interfaces.inter_other;

import com.selbetor.model.domain.model.CompanySetting;

import java.util.List;

import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;
import retrofit.http.Query;

public interface SelbeTorCompanySet {

    @GET("/companySetting/{shortName}")
    CompanySetting getByShortName(@Header("Authorization")String authorization, @Path("shortName")String shortName);

    /**
     * Each name is sent as a separate shortNames=... pair. Names without a setting are left out of
     * the reply.
     */
    @GET("/companySetting")
    List<CompanySetting> getByShortNames(@Header("Authorization")String authorization, @Query("shortNames")List<String> shortNames);

}
