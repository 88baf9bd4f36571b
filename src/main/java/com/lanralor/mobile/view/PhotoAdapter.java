/*
 * Shows uploaded photos and videos as RecyclerView rows, each with a collapsible details panel. A
 * picture row decodes its file at roughly window size through loadPhotoBitmap, decodeScaledBitmap
 * and calculateInSampleSize. A video row loads the file into its VideoView and shows a frame
 * grabbed by MediaMetadataRetriever under a start button. One MediaController is shared by all
 * rows, so the attach, detach, play and completion handlers all toggle that single controller.
 * Item count comes from fileList while positions index uploadList, so uploadList must hold at
 * least as many entries.
 */
package com.lanralor.mobile.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Insets;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.ImageUtils;

import kotlin.jvm.internal.Intrinsics;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class PhotoAdapter
        extends
        RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
    /**
     * Used for window metrics, the content resolver and the out-of-memory dialog.
     */
    @NotNull
    private final AppCompatActivity activity;
    @NotNull
    private final String logTag;
    @NotNull
    private final LayoutInflater inflater;
    @NotNull
    private List<? extends UploadVO> uploadList;
    @NotNull
    private List<String> fileList;
    /**
     * Created once and re-pointed at each video row's VideoView as it is bound, so whichever video
     * row was bound last owns it.
     */
    @NotNull
    private final MediaController mediaController;

    /**
     * Returns a power-of-two factor from the bounds in options. Example: a 4000x3000 image with
     * reqWidth 1000 and reqHeight 700 gives halves of 2000x1500. Factor 1 passes the check
     * (1500>=700, 2000>=1000), then factor 2 passes (750>=700, 1000>=1000), so the factor reaches
     * 4; 375<700 then stops the loop, giving a 1000x750 bitmap. An image already within both
     * bounds returns 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
    /**
     * On Android Q and later, content URIs are decoded by ImageDecoder at full size with no
     * sampling, and an IOException yields null. Every other path is treated as a file and decoded
     * by BitmapFactory twice: first for bounds only, then with the computed sample size. photoW
     * and photoH serve as the requested width and height.
     */
    private @Nullable Bitmap decodeScaledBitmap(String filePath, int photoW, int photoH) {
        DbLogger.logDebug(logTag, "Width:"+photoW+" Height:"+photoH );
        Uri fileUri = Uri.parse(filePath);
        String scheme = fileUri != null ? fileUri.getScheme() : null;
        @Nullable Bitmap bitmap = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Intrinsics.areEqual(scheme, "content")) {
            if (Intrinsics.areEqual(scheme, "content")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ImageDecoder.Source source = fileUri == null ? null : ImageDecoder.createSource(activity.getContentResolver(), fileUri);
                    if (source != null) {
                        try {
                            bitmap = ImageDecoder.decodeBitmap(source);
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } else {
            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth
            // and outHeight, which calculateInSampleSize reads.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            options.inSampleSize = calculateInSampleSize(options, photoW, photoH);
            DbLogger.logDebug(logTag, "SampleSize: "+options.inSampleSize);
            // Must be cleared, or the second decode would again return only bounds and no bitmap.
            options.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeFile(filePath, options);
        }
        return bitmap;
    }

    /**
     * Resolves the upload at position to a readable path and decodes it sized to the window.
     * Returns null when there is no path, decoding fails, or memory runs out.
     */
    private @Nullable Bitmap loadPhotoBitmap(int position) {
        String path = ImageUtils.getReadablePath((UploadVO)this.uploadList.get(position));
        if (path == null) {
            DbLogger.logNotice(this.logTag, "PhotoViewPager file does not exist.");
            return null;
        } else {
            int photoH = 0;
            int photoW = 0;
            // On Android R and later the target is the window bounds minus the system bar insets.
            // Example: a 1080x2400 window with a 63 px top bar and a 126 px bottom bar gives a
            // 1080x2211 target.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics windowMetrics = this.activity.getWindowManager().getCurrentWindowMetrics();
                Intrinsics.checkNotNullExpressionValue(windowMetrics, "mActivity.windowManager.currentWindowMetrics");
                Insets insets;
                insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                Intrinsics.checkNotNullExpressionValue(insets, "windowMetrics.windowInse…Insets.Type.systemBars())");
                photoW = (windowMetrics.getBounds().width() - insets.left - insets.right);
                photoH = (windowMetrics.getBounds().height() - insets.bottom - insets.top);
            }
            else {
                DisplayMetrics metrics = new DisplayMetrics();
                this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Before R, the navigation bar height is added back to the usable height and the
                // width is scaled by 4/3, so a 1080 px wide display becomes a 1440 px target. A
                // larger target can only lower the sample size.
                photoH = metrics.heightPixels + getNavBarHeight();
                photoW = metrics.widthPixels * 4 / 3;
            }

            @Nullable Bitmap photoBitmap = null;
            try {
                photoBitmap = decodeScaledBitmap(path, photoW, photoH);
            } catch (OutOfMemoryError error) {
                DbLogger.logWarning(this.logTag, "Out of memory trying to add photo timestamp.");
                AlertDialog.Builder builder = (new androidx.appcompat.app.AlertDialog.Builder((Context)this.activity)).setTitle((CharSequence)"Out of memory").setMessage((CharSequence)"Your phone has insufficient memory available to view photos.  To correct this please try closing other applications and disabling any animated backgrounds on your home screen.\n\nIf you still have problems, please consider upgrading to a phone with more memory.").setPositiveButton((CharSequence)"OK", (DialogInterface.OnClickListener)(new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        dismissDialog(dialogInterface, i);
                    }
                }));
                AlertDialog dialog = builder.create();
                Intrinsics.checkNotNullExpressionValue(dialog, "Builder(mActivity)\n     …                .create()");
                dialog.show();
            }

            return photoBitmap;
        }
    }

    /**
     * OK handler for the out-of-memory dialog; it only dismisses it.
     */
    private static final void dismissDialog(DialogInterface dialog, int which) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        dialog.dismiss();
    }

    /**
     * The difference between the full physical height and the usable height is taken as the
     * navigation bar. For example, 2400 real minus 2256 usable gives 144, and the result is 0 when
     * they match. The same DisplayMetrics object is filled twice, so heightPixels must be read
     * between the two calls.
     */
    private final int getNavBarHeight() {
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(realDisplayMetrics);
        int displayHeight = realDisplayMetrics.heightPixels;

        this.activity.getWindowManager().getDefaultDisplay().getRealMetrics(realDisplayMetrics);
        int realHeight = realDisplayMetrics.heightPixels;
        return realHeight > displayHeight ? realHeight - displayHeight : 0;
    }

    /**
     * Swaps the preview for the player: hides the start button (v) and the preview image, shows
     * the shared controller and the VideoView, and focuses the player. It does not itself start
     * playback.
     */
    private static final void onPlayClick(ImageViewTouch photo, PhotoAdapter adapter, VideoView videoPlayer, View v) {
        Intrinsics.checkNotNullParameter(photo, "$photo");
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(videoPlayer, "$videoPlayer");
        Intrinsics.checkNotNullParameter(v, "v");
        v.setVisibility(View.INVISIBLE);
        photo.setVisibility(View.INVISIBLE);
        adapter.mediaController.setVisibility(View.VISIBLE);
        videoPlayer.setVisibility(View.VISIBLE);
        videoPlayer.requestFocus();
        adapter.mediaController.show();
    }

    /**
     * When a video ends, brings back the start button and hides the shared controller; the preview
     * image stays hidden.
     */
    private static final void onVideoCompletion(PhotoAdapter adapter, ImageView startButton, MediaPlayer it) {
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(startButton, "$startButton");
        adapter.mediaController.setVisibility(View.INVISIBLE);
        startButton.setVisibility(View.VISIBLE);
        adapter.mediaController.hide();
    }


    /**
     * GONE, unlike INVISIBLE, removes the details table from layout so the row shrinks.
     */
    private static final void onDetailsToggled(TableLayout details, CompoundButton button, boolean checked) {
        Intrinsics.checkNotNullParameter(details, "$details");
        Intrinsics.checkNotNullParameter(button, "$noName_0");
        if(checked) {
            details.setVisibility(View.VISIBLE);
        }
        else {
            details.setVisibility(View.GONE);
        }
    }

    /**
     * Both lists are kept by reference, and updateData replaces them later.
     */
    public PhotoAdapter(@NotNull AppCompatActivity activity, @NotNull List<? extends UploadVO> uploadList, @NotNull List<String> fileList) {
        super();
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(uploadList, "uploadList");
        Intrinsics.checkNotNullParameter(fileList, "fileList");
        this.logTag = "PhotoAdapter";
        this.activity = activity;
        LayoutInflater layoutInflater = LayoutInflater.from((Context)activity);
        Intrinsics.checkNotNullExpressionValue(layoutInflater, "from(activity)");
        this.inflater = layoutInflater;
        this.uploadList = uploadList;
        this.fileList = fileList;
        this.mediaController = new MediaController((Context)this.activity);
    }

    /**
     * "picture" rows get a decoded bitmap, "video" rows get a preview frame and player wiring, and
     * any other file type gets only the details text. Every row then gets FIT_WIDTH display and a
     * details panel with file name, key2/key4/evidenceType, capture time and notes.
     */
    @Override
    public void onBindViewHolder(@NotNull PhotoAdapter.PhotoViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        ImageViewTouch photo = holder.getPhotoView();
        ImageView startButton = holder.getStartButton();
        VideoView videoPlayer = holder.getVideoView();
        UploadVO upload = this.uploadList.get(position);
        if (Intrinsics.areEqual("picture", upload.fileType)) {
            Bitmap bitmap = this.loadPhotoBitmap(position);
            // When the bitmap is null, the view's previous image and the start button's visibility
            // are left unchanged.
            if (bitmap != null) {
                photo.setImageBitmap (bitmap);
                startButton.setVisibility(View.INVISIBLE);
            }
        }
        else if (Intrinsics.areEqual("video", upload.fileType)) {
            String path = ImageUtils.getReadablePath(upload);
            // Set to false when there is neither a readable file nor a content URI on Q or later;
            // in that case no preview, listeners or player source are set.
            boolean isNextToGo = true;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // A readable local file takes precedence. A failing setDataSource is only logged, and
            // the player is still pointed at the path.
            if (path != null && new File(path).canRead()) {
                try {
                    retriever.setDataSource(path);
                }
                catch (Exception exception) {
                    DbLogger.logError(logTag, "Failed to setDataSource for video: " + exception);
                }
                videoPlayer.setVideoPath(path);
                // The player stays hidden until the start button is pressed; the preview image
                // stands in for it.
                videoPlayer.setVisibility(View.INVISIBLE);
                startButton.setVisibility(View.VISIBLE);
                mediaController.setMediaPlayer(videoPlayer);
                videoPlayer.setMediaController(mediaController);
            }
            else if (path != null) {
                String scheme;
                Uri fileUri = Uri.parse(path);
                if (fileUri != null) {
                    scheme = fileUri.getScheme();
                }
                else {
                    scheme = null;
                }
                // Any path that is not a content URI on Q or later gets no player setup.
                if (Intrinsics.areEqual(scheme, "content") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        retriever.setDataSource(this.activity, fileUri);
                    }
                    catch (Exception exception) {
                        DbLogger.logError(logTag, "Failed to setDataSource for video: " + exception);
                    }

                    videoPlayer.setVideoURI(fileUri);
                    videoPlayer.setVisibility(View.INVISIBLE);
                    startButton.setVisibility(View.VISIBLE);
                    mediaController.setMediaPlayer(videoPlayer);
                    videoPlayer.setMediaController(mediaController);
                }
                else {
                    isNextToGo = false;
                }

            }
            else {
                isNextToGo = false;
            }
            if (isNextToGo) {
                // getFrameAtTime() with no argument lets the retriever choose a frame. If it
                // returns none, the sync frame nearest 2,000,000 microseconds (2 seconds) is
                // tried. A still-null preview is set anyway, which clears the image.
                Bitmap preview = retriever.getFrameAtTime();
                if (preview==null) {
                    preview = retriever.getFrameAtTime(2000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                }
                if (preview==null) {
                    DbLogger.logWarning(logTag, "Failed to extract frame from " + path);
                }
                photo.setImageBitmap(preview);
                photo.setVisibility(View.VISIBLE);
                // The lambdas capture this row's views, and each bind replaces the previous
                // listeners on a recycled row.
                PhotoAdapter adapter = this;
                startButton.setOnClickListener(v -> onPlayClick(photo, adapter, videoPlayer, v));
                videoPlayer.setOnCompletionListener(player -> onVideoCompletion(adapter, startButton, player));
            }
            try {
                // Runs on every video path, including ones where setDataSource failed or was never
                // called.
                retriever.release();
            }
            catch (Exception exception) {
                DbLogger.logError(logTag, "Failed to release retriever: " + exception);
            }

        }
        // Applied to every row, whatever its file type.
        photo.setDisplayType(ImageViewTouchBase.DisplayType.FIT_WIDTH);
        TableLayout details = holder.getDetails();
        TextView detailsText = holder.getDetailsText();
        CheckBox detailsToggle = holder.getDetailsToggle();

        StringBuilder builder = new StringBuilder();
        String path = ImageUtils.getReadablePath(upload);
        if (path!=null) {
            File file = new File(path);
            String fileName = file.getName();
            builder.append(fileName);
        }

        // A null field is appended as the text "null" by string concatenation.
        builder.append("\n" + upload.key2 + " / " + upload.key4 + " / " + upload.evidenceType);

        String display = "Unknown time";

        // gpsTimestamp is read as epoch milliseconds. Values shorter than 10 characters fall back
        // to "Unknown time", and a value that is not all digits makes parseLong throw
        // NumberFormatException.
        if (!TextUtils.isEmpty(upload.gpsTimestamp) && upload.gpsTimestamp.length() >= 10) {
            long msec = Long.parseLong(upload.gpsTimestamp);
            Date date = new Date(msec);
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US);
            String stringDate = iso8601Format.format(date);
            builder.append("\n" + stringDate);
        }
        else {
            builder.append("\n" + display);
        }

        if (!TextUtils.isEmpty(upload.notes)) {
            builder.append("\nNote: " + upload.notes);
        }

        detailsText.setText(builder.toString());
        // Re-registered on each bind. The checkbox's current state is not applied here, so the
        // panel's visibility changes only when the box is toggled.
        detailsToggle.setOnCheckedChangeListener(
                (compoundButton, checked) ->{
                        onDetailsToggled(details, compoundButton, checked);
                });
    }

    @NonNull
    @Override
    public PhotoAdapter.PhotoViewHolder onCreateViewHolder(@NotNull ViewGroup parent,
                                                    int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = this.inflater.inflate(LayoutIds.photoItem, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "mInflater.inflate(R.layo…w_adapter, parent, false)");
        return new PhotoAdapter.PhotoViewHolder(view);
    }

    @Override
    public void onViewAttachedToWindow(@NotNull PhotoAdapter.PhotoViewHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        super.onViewAttachedToWindow(holder);
        int position = holder.getAdapterPosition();
        holder.getPhotoView().setVisibility(View.VISIBLE);
        if (position != RecyclerView.NO_POSITION && Intrinsics.areEqual("video", this.uploadList.get(position).fileType)) {
            holder.getStartButton().setVisibility(View.VISIBLE);
            this.mediaController.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onViewDetachedFromWindow(@NotNull PhotoAdapter.PhotoViewHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        super.onViewDetachedFromWindow(holder);
        this.mediaController.hide();
        VideoView videoView = holder.getVideoView();
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }

        this.mediaController.setVisibility(View.INVISIBLE);
        videoView.setVisibility(View.INVISIBLE);
    }

    /**
     * Replaces both lists without calling any notify method, so the caller must notify the adapter
     * for rows to redraw.
     */
    public final void updateData(@NotNull List<? extends UploadVO> uploadList, @NotNull List<String> fileList) {
        Intrinsics.checkNotNullParameter(uploadList, "uploadList");
        Intrinsics.checkNotNullParameter(fileList, "fileList");
        this.uploadList = uploadList;
        this.fileList = fileList;
    }

    @Override
    public int getItemCount() {
        return this.fileList.size();
    }

    /**
     * Holds the six child views of a photo row, looked up once when the row is created.
     */
    public static final class PhotoViewHolder extends RecyclerView.ViewHolder {
        @NotNull
        private final ImageViewTouch photoView;
        @NotNull
        private final VideoView videoView;
        @NotNull
        private final ImageView startButton;
        @NotNull
        private final TableLayout photoDetails;
        @NotNull
        private final CheckBox detailsToggle;
        @NotNull
        private final TextView detailsText;

        @NotNull
        public final ImageViewTouch getPhotoView() {
            return this.photoView;
        }

        @NotNull
        public final VideoView getVideoView() {
            return this.videoView;
        }

        @NotNull
        public final ImageView getStartButton() {
            return this.startButton;
        }

        @NotNull
        public final TableLayout getDetails() {;
            return this.photoDetails;
        }

        @NotNull
        public final CheckBox getDetailsToggle() {;
            return this.detailsToggle;
        }

        @NotNull
        public final TextView getDetailsText() {;
            return this.detailsText;
        }

        /**
         * Each lookup throws at once if the layout lacks that id, and each cast requires the
         * matching widget type.
         */
        public PhotoViewHolder(@NotNull View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View view = itemView.findViewById(ViewIds.photoView);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.photoView)");
            this.photoView = (ImageViewTouch)view;
            view = itemView.findViewById(ViewIds.videoView);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.videoView)");
            this.videoView = (VideoView)view;
            view  = itemView.findViewById(ViewIds.startButton);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.startButton)");
            this.startButton = (ImageView)view;
            view  = itemView.findViewById(ViewIds.photoDetails);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.photoDetails)");
            this.photoDetails = (TableLayout)view;
            view  = itemView.findViewById(ViewIds.detailsToggle);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.detailsToggle)");
            this.detailsToggle = (CheckBox)view;
            view  = itemView.findViewById(ViewIds.detailsText);
            Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.detailsText)");
            this.detailsText = (TextView)view;
        }
    }

}
