/*
 * A screen that lists images queued for upload in a three-column vertical staggered grid and
 * updates each tile as HHUploader reports events. initView registers the activity as an uploader
 * listener. initData builds the adapter from the UploadList in the "images" intent extra. Each
 * callback forwards the file path to the adapter. The listener is removed both in finish and in
 * onDestroy.
 */
package com.galmenix.android.sdk.module.medicRecord;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.galmenix.android.sdk.R;
import com.galmenix.android.sdk.config.GlobalConfig;
import com.galmenix.android.sdk.module.common.uploader.HHUploadListener;
import com.galmenix.android.sdk.module.common.uploader.HHUploadResponse;
import com.galmenix.android.sdk.module.common.uploader.HHUploader;
import com.galmenix.android.sdk.uikit.HHActivity;
import com.galmenix.android.sdk.uikit.utils.HHStatusBarHelper;

public class UploadListAct extends HHActivity implements HHUploadListener{
    private UploadAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    protected int bindContentlayout() {
        return R.layout.activity_hh_upload_list_layout;
    }

    @Override
    protected void initView() {
        setRequestedOrientation(GlobalConfig.orientation);
        HHStatusBarHelper.applyStatusBarStyle(this);
        initActionBar(findViewById(R.id.toolbar));
        recyclerView = findViewById(R.id.recycler);

        setupLayoutManager();
        // Registered before initData creates the adapter, so the callbacks check for a null
        // adapter.
        HHUploader.getUploader().addListener(this);
    }

    private void setupLayoutManager() {
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
    }


    @Override
    protected void initData() {
        // initData uses recyclerView, so it must run after initView. Without the "images" extra no
        // adapter is set and the grid stays empty.
        UploadList lists = (UploadList) getIntent().getSerializableExtra("images");
        if (lists != null) {
            UploadAdapter adapter = new UploadAdapter(lists.checkData());
            this.recyclerView.setAdapter(adapter);
            this.adapter = adapter;
        }
    }

    @Override
    public void onSuccess(HHUploadResponse response) {
        if (adapter != null) {
           adapter.markUploaded(response.filePath);
        }
    }

    @Override
    public void onFail(String error, String file) {
        if (adapter != null) {
            adapter.markError(file);
        }
    }

    @Override
    public void onProgress(int progress, String file) {
        if (adapter != null) {
            adapter.updateProgress(progress, file);
        }
    }

    @Override
    public void finish() {
        // Removing the listener here stops callbacks while the screen is closing, before onDestroy
        // runs.
        HHUploader.getUploader().removeListener(this);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Also when the system destroys the activity without finish(), e.g. to recreate it.
        HHUploader.getUploader().removeListener(this);
        super.onDestroy();
    }
}
