/*
 * Binds each UploadVO to an UploadViewHolder together with the file path at the same index.
 * filePaths must therefore be at least as long as uploads, which alone sets the item count. The
 * single view type is the upload item layout id, which onCreateViewHolder inflates directly.
 * setUploads swaps both lists without notifying RecyclerView, so callers must trigger a refresh
 * themselves.
 */
package com.lanralor.mobile.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.res.LayoutIds;

import java.util.List;

public class UploadAdapter extends RecyclerView.Adapter<UploadViewHolder> {

    private List<UploadVO> uploads;
    private List<String> filePaths;

    public UploadAdapter(List<UploadVO> uploads, List<String> filePaths) {
        this.uploads = uploads;
        this.filePaths = filePaths;
    }

    @Override
    public void onBindViewHolder(UploadViewHolder holder, int position) {
        holder.bind(uploads.get(position), filePaths.get(position));
    }

    @Override
    public UploadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // viewType is the layout id returned by getItemViewType.
        View v = layoutInflater.inflate(viewType, parent, false);
        UploadViewHolder holder = new UploadViewHolder(v);
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return LayoutIds.uploadItem;
    }

    public void setUploads(List<UploadVO> uploads, List<String> filePaths) {
        this.uploads = uploads;
        this.filePaths = filePaths;
    }

    @Override
    public int getItemCount() { return uploads.size(); }
}
