/*
 * A RecyclerView adapter that shows one thumbnail tile for each image being uploaded, keeping each
 * tile's state in an UploadItemInfo. Uploader events reach it through markError, markUploaded and
 * updateProgress. Each one finds the item by imageUrl, changes its flags and redraws the list.
 * bindItem turns those flags into the visibility of the error tip, status layout and progress bar.
 * Tapping the error tip queues the file with HHUploader again and sets its progress back to zero.
 */
package com.galmenix.android.sdk.module.medicRecord;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galmenix.android.sdk.R;
import com.galmenix.android.sdk.module.common.uploader.HHUploader;
import com.galmenix.android.sdk.utils.observable.ObservableBoolean;
import com.orhanobut.logger.Logger;

import java.io.Serializable;
import java.util.ArrayList;

class UploadAdapter extends RecyclerView.Adapter<UploadAdapter.ItemViewHolder> {
    /**
     * Kept by reference and changed in place by the mark and update methods; a null list shows no
     * tiles.
     */
    private ArrayList<UploadItemInfo> items;

    UploadAdapter(ArrayList<UploadItemInfo> items) {
        this.items = items;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hh_upload_item_layout, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // Skips binding when the list is null or the position is past its end.
        if (items == null || position >= items.size())
            return;
        holder.bindItem(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private View errorTips;
        private View statusLayout;
        private ProgressBar progressBar;

        ItemViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.item);
            errorTips = itemView.findViewById(R.id.error_tips);
            statusLayout = itemView.findViewById(R.id.status_layout);
            progressBar = itemView.findViewById(R.id.progress);
        }

        void bindItem(final UploadItemInfo info) {
            try {
                Glide.with(image.getContext()).load(info.smallImage).apply(new RequestOptions().centerCrop()).into(image);

                errorTips.setVisibility(info.error.get() ? View.VISIBLE : View.GONE);

                statusLayout.setVisibility(info.upload.get() ? View.VISIBLE : View.GONE);
                progressBar.setProgress(info.progress);
                // For example, an uploaded item shows the status layout and hides the bar, and an
                // errored item shows the tip and hides the bar. An item with neither flag shows
                // the bar at its stored progress.
                if (info.upload.get() || info.error.get()) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
                // Set again on each bind because holders are reused for other items.
                errorTips.setOnClickListener((v)->{
                    onRetryClick(info,v);
                });
            } catch (Exception e) {
                // A failure while binding is only logged, so the tile may be left partly updated.
                Logger.e(e.toString());
            }
        }

        private void onRetryClick(UploadItemInfo info, View v){
            // imageUrl is both the path given to the uploader and the key used to find the item.
            // Resetting through updateProgress also clears the error flag.
            HHUploader.getUploader().addFilePath(info.imageUrl);
            resetProgress(info.imageUrl);
        }
    }

    public void markError(String filePath) {
        UploadItemInfo info = findItemByUrl(filePath);
        if (info != null) {
            info.error.set(true);
            // notifyDataSetChanged rebinds every tile, not only the one that changed.
            notifyDataSetChanged();
        }
    }

    public void markUploaded(String filePath){
        UploadItemInfo info = findItemByUrl(filePath);
        if (info != null) {
            info.error.set(false);
            info.upload.set(true);
            notifyDataSetChanged();
        }
    }

    public void updateProgress(int progress, String filePath) {
        UploadItemInfo info = findItemByUrl(filePath);
        if (info != null) {
            info.progress = progress;
            // A progress event clears any earlier error so the bar shows again; the upload flag is
            // left unchanged.
            info.error.set(false);
            notifyDataSetChanged();
        }
    }

    private void resetProgress(String filePath) {
        updateProgress(0, filePath);
    }

    private UploadItemInfo findItemByUrl(String url) {
        if (items == null) return null;
        for (UploadItemInfo item : items) {
            // TextUtils.equals treats two nulls as equal, and the first match is returned, so only
            // one of several items with the same URL is ever updated.
            if (TextUtils.equals(url, item.imageUrl)) {
                return item;
            }
        }
        return null;
    }

    public static class UploadItemInfo implements Serializable {
        public String smallImage;
        public String imageUrl;
        public final ObservableBoolean error = new ObservableBoolean();
        public final ObservableBoolean edit = new ObservableBoolean();
        public int progress;
        public final ObservableBoolean upload = new ObservableBoolean();
    }
}
