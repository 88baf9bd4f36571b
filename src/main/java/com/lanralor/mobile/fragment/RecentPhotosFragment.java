/*
 * Shows a horizontal strip of the most recent picture and video uploads that have a readable path,
 * with a text for when there are none and a button that opens the full photo pager. loadPhotos
 * fills two parallel lists that the adapter receives together, and refresh reloads them and
 * switches which view is visible. onCreateView sets up the views and then calls refresh, so later
 * refresh calls depend on it having run.
 */
package com.lanralor.mobile.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.util.ImageUtils;
import com.lanralor.mobile.view.PhotoViewPagerActivity;

import java.util.ArrayList;
import java.util.List;

public class RecentPhotosFragment extends Fragment {

    private RecyclerView recyclerView;
    private Button viewAllButton;
    private TextView emptyView;
    /**
     * Parallel to filePaths: the same index refers to the same upload.
     */
    private List<UploadVO> photos;
    private List<String> filePaths;
    private UploadAdapter adapter;

    private void loadPhotos(Context context) {
        ContentResolver cr = context.getContentResolver();
        final String[] fileTypeSelectionArgs = new String[] {"picture", "video"};
        String selection = "fileType IN(?,?) AND (managed_path IS NOT NULL OR filePath IS NOT NULL)";
        // LIMIT is added to the sort order to cap the query at ten rows, newest _id first. Rows
        // with no readable path are dropped afterwards, so fewer than ten may be shown.
        String sortOrder = "_id DESC LIMIT 10";
        Cursor cursor = cr.query(UploadsProvider.contentUri, null, selection, fileTypeSelectionArgs, sortOrder);

        // A null cursor leaves both lists as they were.
        if(cursor != null) {
            photos = new ArrayList(cursor.getCount());
            filePaths = new ArrayList(cursor.getCount());
            while(cursor.moveToNext()) {
                UploadVO uploadVO = UploadsProvider.fromCursor(cursor);
                String path = ImageUtils.getReadablePath(uploadVO);
                if(path != null) {
                    photos.add(uploadVO);
                    filePaths.add(path);
                }
            }
            cursor.close();
        }
    }

    /**
     * Can be called again after onCreateView to reload. The adapter is created on the first call
     * and reused afterwards, with its data replaced.
     */
    public void refresh(Context context) {
        loadPhotos(context);

        if(photos.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        if(adapter == null) {
            adapter = new UploadAdapter(photos, filePaths);
            recyclerView.setAdapter(adapter);
        } else {
            // Reattaches the adapter if the recycler holds a different one.
            if (recyclerView.getAdapter() != adapter) {
                recyclerView.setAdapter(adapter);
            }
            adapter.setUploads(photos, filePaths);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.recentPhotos, container, false);
        recyclerView = v.findViewById(ViewIds.recentPhotosList);
        recyclerView.setHasFixedSize(true);
        final Context context = v.getContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        emptyView = v.findViewById(ViewIds.noRecentPhotosText);
        viewAllButton = v.findViewById(ViewIds.viewAllPhotosButton);
        viewAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, PhotoViewPagerActivity.class);
                startActivity(i);
            }
        });
        refresh(v.getContext());
        return v;
    }
}
