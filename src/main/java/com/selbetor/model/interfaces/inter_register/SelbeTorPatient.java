/*
 * Retrofit interface for reading, creating and updating patients and their photos. Lookups put the
 * ID card number into the path; writes send the whole object as the request body.
 */
package com.selbetor.model.interfaces.inter_register;

import com.selbetor.model.domain.model.Patient;
import com.selbetor.model.domain.model.PatientPhoto;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

/**
 * Patients (family members) and their photos. Lookups answer null when nothing matches; create
 * and update answer the stored record.
 */
public interface SelbeTorPatient {

    /**
     * Retrofit rejects a null path value before sending, so idCardNo must not be null.
     */
    @GET("/patient/{idCardNo}")
    Patient getPatient(@Header("Authorization")String authorization, @Path("idCardNo")String idCardNo);

    /**
     * POST and PUT use the same path; callers should go on with the returned record, not the
     * object they sent.
     */
    @POST("/patient")
    Patient registerPatient(@Header("Authorization")String authorization, @Body Patient patient);

    @PUT("/patient")
    Patient updatePatient(@Header("Authorization")String authorization, @Body Patient patient);

    /**
     * Photos are keyed by the patient's ID card number, the same key as getPatient.
     */
    @GET("/patientPhoto/{idCardNo}")
    PatientPhoto getPatientPhotoById(@Header("Authorization")String authorization, @Path("idCardNo")String idCardNo);

    @POST("/patientPhoto")
    PatientPhoto createPatientPhoto(@Header("Authorization")String authorization, @Body PatientPhoto patientPhoto);

    @PUT("/patientPhoto")
    PatientPhoto updataPatientPhoto(@Header("Authorization")String authorization, @Body PatientPhoto patientPhoto);

}
