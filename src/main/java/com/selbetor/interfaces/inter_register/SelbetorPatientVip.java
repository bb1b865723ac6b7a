/*
 * Declares the Retrofit endpoints for a patient's chronic-disease record files, case summary,
 * medication, chat records and re-examination reminders. Each method only describes an HTTP
 * request, and the returned Call sends nothing until it is executed or enqueued. Every method
 * takes the Authorization header value as its first argument, so callers must supply the token on
 * each call. Create and update calls reply with a ResultPassHelper. Reads are deserialized into
 * the model types.
 */
package com.selbetor.interfaces.inter_register;

import com.selbetor.model.domain.model.ChatRecord;
import com.selbetor.model.domain.model.PHHFile;
import com.selbetor.model.domain.model.PatientHealthHistory;
import com.selbetor.model.domain.model.Pill;
import com.selbetor.model.domain.model.ReExamDating;
import com.selbetor.model.domain.model.ResultPassHelper;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SelbetorPatientVip {
    /*****************************
     *
     * 慢病记录信息 API
     *
     ******************************/
    @POST("patient/phhf")
    Call<ResultPassHelper> createPHHFile(@Header("Authorization") String token, @Body PHHFile file);

    /**
     * The Long id is written into the URL as its decimal text, for example 42 becomes
     * patient/phhf/42.
     */
    @DELETE("patient/phhf/{hid}")
    Call<ResultPassHelper> deletePHHFile(@Header("Authorization") String token, @Path("hid") Long hFileId);

    /**
     * This returns every file for the patient as a list, and that list may be empty.
     */
    @GET("patient/phhf/{patientId}")
    Call<List<PHHFile>> listPHHFileBrief(@Header("Authorization") String token, @Path("patientId") String patientId);

    /**
     * The extra "f" segment separates this one-file lookup from the per-patient list above, which
     * would otherwise have the same single-segment URL shape.
     */
    @GET("patient/phhf/f/{hid}")
    Call<PHHFile> getPHHFile(@Header("Authorization") String token, @Path("hid") Long hId);


    /*****************************
     *
     * 病例摘要 API
     *
     ******************************/
    @POST("patient/phh")
    Call<ResultPassHelper> createPatientHealthHistory(@Header("Authorization") String token, @Body PatientHealthHistory patientHealthHistory);

    /**
     * This uses the same path as the create call, and only the PUT verb tells the two apart.
     */
    @PUT("patient/phh")
    Call<ResultPassHelper> updatePatientHealthHistory(@Header("Authorization") String token, @Body PatientHealthHistory patientHealthHistory);

    /**
     * The reply is a single summary object rather than a list.
     */
    @GET("patient/phh/{patientId}")
    Call<PatientHealthHistory> getPatientHealthHistory(@Header("Authorization") String token, @Path("patientId") String patientId);

    /**
     * This PUT sends the same body type as updatePatientHealthHistory but goes to the separate
     * "doc" path.
     */
    @PUT("patient/phh/doc")
    Call<ResultPassHelper> doctorUpdatePHH(@Header("Authorization") String token, @Body PatientHealthHistory patientHealthHistory);


    /*****************************
     *
     * 用药信息 API
     *
     ******************************/
    @POST("patient/pill")
    Call<ResultPassHelper> createPill(@Header("Authorization") String token, @Body Pill pill);

    @PUT("patient/pill")
    Call<ResultPassHelper> updatePill(@Header("Authorization") String token, @Body Pill pill);

    /**
     * The argument is named recordId but fills the {patientId} segment.
     */
    @GET("patient/pill/{patientId}")
    Call<List<Pill>> getPills(@Header("Authorization") String token, @Path("patientId") String recordId);

    /**
     * The pill id goes into the {hid} segment.
     */
    @DELETE("patient/pill/{hid}")
    Call<ResultPassHelper> deletePill(@Header("Authorization") String token, @Path("hid") Long pillId);

    /*****************************
     *
     * 聊天记录 API
     *
     ******************************/
    @POST("patient/cr")
    Call<ResultPassHelper> createChatReocrd(@Header("Authorization") String token, @Body ChatRecord chatRecord);

    /**
     * This update pairs with createChatReocrd by verb on the same path.
     */
    @PUT("patient/cr")
    Call<ResultPassHelper> updateChatRecord(@Header("Authorization") String token, @Body ChatRecord chatRecord);

    @GET("patient/cr/{patientId}")
    Call<List<ChatRecord>> listChatRecord(@Header("Authorization") String token, @Path("patientId") String patientId);

    /**
     * The chat record id goes into the {hid} segment.
     */
    @DELETE("patient/cr/{hid}")
    Call<ResultPassHelper> deleteChatRecord(@Header("Authorization") String token, @Path("hid") Long crId);


    /*****************************
     *
     * 复查提醒 API
     *
     ******************************/
    @POST("patient/dating")
    Call<ResultPassHelper> createDating(@Header("Authorization") String token, @Body ReExamDating dating);

    /**
     * The readded flag is sent under the query key "Boolean". If it is null, the key is left out.
     */
    @GET("patient/dating/{patientId}")
    Call<List<ReExamDating>> getDating(@Header("Authorization") String token, @Path("patientId") String patientId, @Query("Boolean") Boolean readded);

    /**
     * All filters are query parameters, so any null one is dropped, and a call with only doctorId
     * filters by doctor alone.
     */
    @GET("patient/dating/query")
    Call<List<ReExamDating>> queryDating(@Header("Authorization") String token, @Query("patientId") String patientId, @Query("Boolean") Boolean readded, @Query("doctorId") String doctorId);

    /**
     * The {doctorId} segment takes docId, and the reply is a list.
     */
    @GET("patient/dating/lastest/{doctorId}")
    Call<List<ReExamDating>> lastestDating(@Header("Authorization") String token, @Path("doctorId") String docId);

    /**
     * Both ids travel as query parameters, and the reply is a single reminder rather than a list.
     */
    @GET("patient/dating/lastest/patient")
    Call<ReExamDating> lastestPatientDating(@Header("Authorization") String token, @Query("doctorId") String docId, @Query("patientId") String patientId);

}
