package com.selbetor.model.interfaces.inter_other;

import com.selbetor.model.domain.model.ECGData;
import com.selbetor.model.domain.model.ECGDataPassHelper;
import com.selbetor.model.domain.model.ECGDevice;
import com.selbetor.model.domain.model.ResultPassHelper;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface SelbeTorECGData {

    /**
     * Name "success" and, as value, the id the server gave the new record.
     */
    @POST("/ecgData")
    ResultPassHelper createECGData(@Header("Authorization")String authorization, @Body ECGData ecgData);

    @GET("/ecgData/{id}")
    ECGData getECGDataById(@Header("Authorization")String authorization, @Path("id")Long id);

    /**
     * Records of one patient without the lead data, newest first. A start or end time of -1 leaves
     * that side open; a page below 0 means the first page.
     */
    @GET("/ecgData/patient/{idCardNo}")
    List<ECGDataPassHelper> getECGDataHelperByIdCard(@Header("Authorization")String authorization, @Path("idCardNo")String idCardNo,
                                                     @Query("startTime")long startTime, @Query("endTime")long endTime,
                                                     @Query("page")int page, @Query("pageCount")int pageCount);

    /**
     * The device with this serial number, or null when there is none. model is optional and left
     * null by the callers.
     */
    @GET("/ecgDevice/{serialNo}")
    ECGDevice getECGDevice(@Header("Authorization")String authorization, @Path("serialNo")String serialNo,
                           @Query("model")String model);

}
