package com.selbetor.model.interfaces.inter_register;

import com.selbetor.model.domain.model.PatientUploadPhoto;
import com.selbetor.model.domain.model.ResultPassHelper;

import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

public interface SelbeTorPatientUploadPhoto {

    /**
     * Name "success" once the photo is stored. A null body is refused by Retrofit before sending.
     */
    @POST("/patientUploadPhoto")
    ResultPassHelper createPhoto(@Header("Authorization")String authorization, @Body PatientUploadPhoto patientUploadPhoto);

}
