package com.selbetor.interfaces.inter_third;

import com.selbetor.model.domain.nalon.AnalysisRestingEcgsRequest;
import com.selbetor.model.domain.nalon.ClientTokenRequest;
import com.selbetor.model.domain.nalon.TokenResult;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Nalon 接口
 */
public interface SelbeTorNalon {

    //获取 Nalon token
    @POST("token/client-credentials/")
    Call<TokenResult> obtaiNalonToken(@Body ClientTokenRequest request);

    //获取 Nalon 接口上传 config
    @GET("analysis/upload-config")
    Call<ResponseBody> obtainUploadConfig(
            @Header("Authorization") String authHeader, @Query("fileFormatType") int fileFormatType,
            @Query("fileProject") int fileProject, @Query("compressionType") int compressionType);

    //通过 Nalon 接口处理结果
    @POST("analysis/resting-ecgs")
    Call<ResponseBody> obtainResultByNalon(
            @Header("Authorization") String authHeader,
            @Body AnalysisRestingEcgsRequest request);

}
