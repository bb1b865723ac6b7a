/*
 * Holds the case images passed to the upload screen and converts them into adapter items.
 * checkData marks an item as failed when the uploader's error list holds its imageurl, and marks
 * it uploaded from the model's own state.
 */
package com.galmenix.android.sdk.module.medicRecord;

import com.galmenix.android.sdk.model.HHCaseImageModel;
import com.galmenix.android.sdk.module.common.uploader.HHUploader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UploadList implements Serializable{
    private ArrayList<HHCaseImageModel> mDatas;

    public UploadList(List<HHCaseImageModel> list) {
        // The list must be an ArrayList or this cast throws ClassCastException. It is kept by
        // reference.
        mDatas = (ArrayList <HHCaseImageModel>)list;
    }

    public ArrayList<HHCaseImageModel> getList() {
        return mDatas;
    }

    public ArrayList<UploadAdapter.UploadItemInfo> checkData() {
        ArrayList<UploadAdapter.UploadItemInfo> list = new ArrayList<>();
        List<String> errors = HHUploader.getUploader().getErrorList();
        for (HHCaseImageModel data : mDatas) {
            UploadAdapter.UploadItemInfo info = new UploadAdapter.UploadItemInfo();
            // Matching is by exact imageurl string, using the uploader's error list as it stands
            // at this call.
            if (errors.contains(data.imageurl)) {
                info.error.set(true);
            }
            info.smallImage = data.getSmallUrl();
            info.imageUrl = data.imageurl;
            info.upload.set(data.haveUpload());
            list.add(info);
        }
        return list;
    }
}
