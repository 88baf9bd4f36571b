/*
 * Shows one property's photo, downloaded once from the web API with basic authentication and
 * cached as <propertyId>.png in a propertyphoto folder under the app's external pictures
 * directory, the same path the work order rows read. onAttach stores the context that onCreate
 * needs to build the URL, credentials, cache folder and shared Volley queue, so onCreate must run
 * while the fragment is attached. onCreateView inflates the layout and calls loadPhoto, which
 * shows the cached file if it exists and otherwise queues one tagged request. The success listener
 * shows the bitmap and rewrites the cache file, and the error listener logs and asks a
 * WorkOrderDetailsActivity host to tell the user.
 */
package com.lanralor.mobile.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.StringIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.VolleySingleton;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.view.WorkOrderDetailsActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// Fragment used to display property photos

public class PropertyPhotoFragment extends Fragment {

    private ImageView photoView;
    /**
     * Starts true and is cleared by either response listener. loadPhoto only queues a request
     * while it is true, so a view recreated on the same instance after a success or failure does
     * not fetch again.
     */
    private boolean photoFetchPending = true;
    private String photoDirectory;
    private RequestQueue requestQueue;
    private Context context;
    private int propertyId;
    private UserInfo credentials;
    private String photoUrl;

    /**
     * Factory method for creating fragment with the required configuration parameters.
     */
    public static PropertyPhotoFragment newInstance(int propertyId) {
        Bundle args = new Bundle();
        // Read back with getInt in onCreate; without arguments, propertyId stays 0.
        args.putSerializable("propertyId", propertyId);

        PropertyPhotoFragment fragment = new PropertyPhotoFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            propertyId = args.getInt("propertyId");
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String base = prefs.getString(LanralorConfig.ConfigKey.web_api_base_url.name(), "");
        base = base.substring(0, base.length()-4); // Drop the last four characters of the base URL
        // For propertyId 42 the URL is the trimmed base followed by api2/properties/42/photo.
        photoUrl = base + "api2/properties/" + propertyId + "/photo";

        credentials = UserInfo.getInstance(context);

        File externalDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        photoDirectory = externalDir + File.separator + "propertyphoto" + File.separator;

        // The application context keeps the shared queue from holding on to this fragment's
        // activity.
        requestQueue = VolleySingleton.getInstance(context.getApplicationContext()).
                getRequestQueue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View parentView =  inflater.inflate(LayoutIds.propertyPhotoFragment, container, false);
        photoView = parentView.findViewById(ViewIds.propertyPhoto);

        loadPhoto();

        return parentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here, so every use of context above must happen between onAttach and onDetach.
        context = null;
    }

    public void cancelRequests() {
        // Cancels only requests tagged with the same string that loadPhoto sets before queuing.
        if (requestQueue != null) { requestQueue.cancelAll("PropertyPhotoFragment"); }
    }


    // Returns an authorization header
    public Map<String, String> getAuthHeaders() {
        Map<String,String> headers = new HashMap<>();
        // Encodes email:password as Base64 with NO_WRAP, so the header value has no line breaks.
        String base64Encoding = Base64.encodeToString((credentials.email + ":" + credentials.password).getBytes(), Base64.NO_WRAP);
        String httpAuth = "Basic " + base64Encoding;
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", httpAuth);
        return headers;
    }

    private void loadPhoto() {
        Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                // Cleared first so that no later loadPhoto on this instance queues another
                // request.
                photoFetchPending = false;
                photoView.setImageBitmap(response);

                // Save the image as file for possible later use
                File directory = new File(photoDirectory);
                if (!directory.exists()) { directory.mkdirs(); }
                String fileName = propertyId + ".png";
                File file = new File(photoDirectory, fileName);

                try {
                    // An existing cache file is deleted and recreated before writing; a failure
                    // here leaves the photo shown but uncached.
                    if (file.exists()) { file.delete(); }
                    file.createNewFile();
                } catch(IOException e) {
                    DbLogger.logError("PropertyPhotoFragment", "Unable to create file " + fileName);
                    return;
                }

                // Write file to disk.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so the encoder ignores the quality argument 0.
                response.compress(Bitmap.CompressFormat.PNG, 0, bos);
                byte[] bitmapdata = bos.toByteArray();
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                } catch(FileNotFoundException e) {
                    DbLogger.logError("PropertyPhotoFragment", "File " + fileName + " not found.");
                    return;
                }
                try {
                    fos.write(bitmapdata);
                    fos.flush();
                    fos.close();
                } catch(IOException e) {
                    // A failed write is only logged; the bitmap on screen is unaffected.
                    DbLogger.logError("PropertyPhotoFragment", "Failed to write to file " + fileName);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Also cleared on failure, so this fragment instance does not retry on its own.
                photoFetchPending = false;
                // Error detail available in error.networkResponse
                NetworkResponse response = error.networkResponse;
                // Volley leaves networkResponse null when no HTTP response arrived. Only that case
                // and status 404 are logged; other statuses are not.
                if (response == null) {
                    DbLogger.logError("PropertyPhotoFragment", "Property photo not available. Unknown network response");
                } else if (response.statusCode == 404) {
                    DbLogger.logError("PropertyPhotoFragment", "Property photo not available.");
                }
                FragmentActivity activity = getActivity();
                // The message is shown for every error, but only when the host is a
                // WorkOrderDetailsActivity.
                if (activity instanceof WorkOrderDetailsActivity) {
                    WorkOrderDetailsActivity woDetailsActivity = (WorkOrderDetailsActivity) activity;
                    String message = "No property photo available for this address. Try again.";
                    woDetailsActivity.showMessageOnce(message);
                }
            }
        };

        // Asks Volley for a decode bounded by 600 by 400 pixels in RGB_565, which uses two bytes
        // per pixel and has no alpha.
        ImageRequest request = new ImageRequest(photoUrl,
                listener, 600, 400,null, Bitmap.Config.RGB_565, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                // Each attempt of this request sends the basic authentication header built by
                // getAuthHeaders.
                return getAuthHeaders();
            }
        };

        // Prefer persisted photo for fast display and to avoid repeat network requests
        String filePath = photoDirectory + propertyId + ".png";
        File file = new File(filePath);
        // With storage mounted, a cached file wins and no request is made. Without it, nothing is
        // loaded and a storage toast goes to a WorkOrderDetailsActivity host.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if(file.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(filePath);
                // If the cached file cannot be decoded, decodeFile returns null and the view is
                // left empty.
                photoView.setImageBitmap(myBitmap);
                // If the persisted image takes precedence here, every time the user leaves
                // the application and comes back in, the photo will have to be retrieved
                // from persisted storage again whether it has changed or not.
            } else if (photoFetchPending) {
                // This tag is what cancelRequests matches.
                request.setTag("PropertyPhotoFragment");
                requestQueue.add(request);
            }
        } else {
            FragmentActivity activity = getActivity();
            if (activity instanceof WorkOrderDetailsActivity) {
                WorkOrderDetailsActivity woDetailsActivity = (WorkOrderDetailsActivity) activity;
                String message = getResources().getString(StringIds.storageUnavailable);
                woDetailsActivity.showToast(message);
            }
        }
    }
}
