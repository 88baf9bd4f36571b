/*
 * Shows a street-level image of a work order location. onCreate reads the address and coordinate
 * arguments and derives the request URL, the cache folder and the shared Volley queue.
 * onCreateView starts loadStreetView only when an address and both coordinates are present.
 * loadStreetView first shows any cached PNG, then fetches from the server with Basic auth headers;
 * a successful response is displayed and overwrites the cached file. A button opens the same
 * coordinates in the Google Maps street view intent, and cancelRequests drops pending fetches by
 * tag.
 */
package com.lanralor.mobile.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.R;
import com.lanralor.mobile.model.LanralorConfig;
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

public class StreetViewFragment extends Fragment {

    /**
     * city, state and zip are set to "" in onCreateView when null, so the cache file name never
     * contains "null" for them.
     */
    private String address;
    private String city;
    private String state;
    private String zip;
    private String latitude;
    private String longitude;

    private UserInfo session;

    /**
     * Set in onAttach and cleared in onDetach; onCreate depends on it being set.
     */
    private Context context;
    private ImageView streetView;
    private String baseUrl;
    private RequestQueue requestQueue;
    private String cacheDir;
    /**
     * Cleared by both the success and the error callback, so later loadStreetView calls on this
     * instance show only the cache and make no request.
     */
    private boolean loadingAllowed = true;
    
    /**
     * Values are stored with putSerializable and read back with getString in onCreate.
     */
    public static StreetViewFragment newInstance(String address, String city, String state, String zip, String latitude, String longitude){
        Bundle arguments = new Bundle();
        arguments.putSerializable("address", address);
        arguments.putSerializable("city", city);
        arguments.putSerializable("state", state);
        arguments.putSerializable("zip", zip);
        arguments.putSerializable("latitude", latitude);
        arguments.putSerializable("longitude", longitude);
        StreetViewFragment fragment = new StreetViewFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            address = args.getString("address");
            city = args.getString("city");
            state = args.getString("state");
            zip = args.getString("zip");
            latitude = args.getString("latitude");
            longitude = args.getString("longitude");
        }

        SharedPreferences configs = PreferenceManager.getDefaultSharedPreferences(context);
        String apiUrl = configs.getString(LanralorConfig.ConfigKey.web_api_base_url.name(), "");

        // Drops the last four characters of the configured base URL and appends
        // "api2/streetView?"; loadStreetView adds the query parameters.
        baseUrl = apiUrl.substring(0, apiUrl.length() - 4) + "api2/streetView?";
        session = UserInfo.getInstance(context);

        // Path ends with a separator, and onResponse creates the folder when it does not exist.
        cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + "streetview" + File.separator;
        requestQueue = VolleySingleton.getInstance(context.getApplicationContext()).getRequestQueue();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        v = inflater.inflate(R.layout.fragment_street_view, container, false);
        streetView = (ImageView) v.findViewById(R.id.street_view_image);
        city = city != null ? city : "";
        state = state != null ? state : "";
        zip = zip != null ? zip : "";
        // If the address or either coordinate is null or empty, no request is made, and a toast
        // appears only when the host is a WorkOrderDetailsActivity.
        if(address == null || address.equals("") || latitude == null || latitude.equals("") || longitude == null || longitude.equals("")){
            Activity activity = getActivity();
            if(activity instanceof WorkOrderDetailsActivity){
                WorkOrderDetailsActivity details = (WorkOrderDetailsActivity)activity;
                details.showToast("Coordinates not available for street view");
            }
        }else {
            loadStreetView();
        }

        ImageButton button = (ImageButton)v.findViewById(R.id.street_view_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cbll takes latitude then longitude; setPackage limits the intent to the Google
                // Maps app.
                Uri uri = Uri.parse("google.streetview:cbll=" + latitude + "," + longitude);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            }
        });
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    private void loadStreetView(){

        ImageRequest request = new ImageRequest(
                baseUrl + "longitude=" + longitude + "&latitude=" + latitude, 
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        // Stops further network loads for this fragment once an image has arrived.
                        loadingAllowed = false;
                        streetView.setImageBitmap(response);
                        File file = new File(cacheDir);
                        if (!file.exists()) {
                            file.mkdirs();
                        }

                        String fileName = imageFileName();
                        File image = new File(cacheDir, fileName);
                        try {
                            // Deletes any old file first so the new image replaces it.
                            if (image.exists()) {
                                image.delete();
                            }
                            image.createNewFile();
                        } catch (IOException ex) {
                            DbLogger.logError("StreetViewFragment", "Unable to create file " + fileName);
                            return;
                        }

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument of 0 has no effect on the
                        // output.
                        response.compress(Bitmap.CompressFormat.PNG, 0, stream);
                        byte[] byteArray = stream.toByteArray();

                        FileOutputStream fileOutputStream;
                        try {
                            fileOutputStream = new FileOutputStream(image);
                        } catch (FileNotFoundException e) {
                            DbLogger.logError("StreetViewFragment", "File " + fileName + " not found.");
                            return;
                        }

                        try {
                            // Writes bytes from the specified byte array to this file output stream
                            fileOutputStream.write(byteArray);
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        } catch (IOException e) {
                            DbLogger.logError("StreetViewFragment", "Failed to write to file " + fileName);
                        }
                    }
                },
                600, 400,
                null,                
                Bitmap.Config.RGB_565, 
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any error also stops further loads. The log text depends on whether
                        // there is a network response and whether it was a 404, and the user
                        // always sees a retry toast when the host is a WorkOrderDetailsActivity.
                        loadingAllowed = false;
                        NetworkResponse response = error.networkResponse;
                        if(response == null){
                            DbLogger.logError("StreetViewFragment", "Street view not available. Unknown network response");
                        }else if(response.statusCode == 404){
                            DbLogger.logError("StreetViewFragment","Street view not available.");
                        }
                        Activity activity = getActivity();
                        if(activity instanceof WorkOrderDetailsActivity){
                            WorkOrderDetailsActivity workOrderDetailsActivity = (WorkOrderDetailsActivity) activity;
                            workOrderDetailsActivity.showToast("No street view available. Try again.");
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // Every attempt of this request carries the Basic auth headers.
                return authHeaders();
            }
        };
        // The cache is read and the request sent only while external storage is mounted; otherwise
        // the storage_unavailable toast is shown.
        String mediaState = Environment.getExternalStorageState();
        String imagePath  = imageFileName();
        File img =  new File(cacheDir, imagePath);
        if(mediaState.equals(Environment.MEDIA_MOUNTED)){
            if(img.exists()){
                Bitmap myBitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
                streetView.setImageBitmap(myBitmap);
            }
            if(loadingAllowed) {
                // The tag matches the one cancelled in cancelRequests.
                request.setTag("StreetViewFragment");
                requestQueue.add(request);
            }
        }else {
            Activity activity = getActivity();
            if(activity instanceof WorkOrderDetailsActivity){
                WorkOrderDetailsActivity workOrderDetailsActivity = (WorkOrderDetailsActivity) activity;
                workOrderDetailsActivity.showToast(getResources().getString(R.string.storage_unavailable));
            }
        }
    }

    /**
     * Lowercases address, city, state and zip joined by underscores, then turns every
     * non-alphanumeric character into "_". For example "Lot 7", "Ville", "ST" and "123" give
     * "lot_7_ville_st_123.png".
     */
    public String imageFileName(){
        return (address + "_" + city + "_" + state + "_" + zip ).toLowerCase().replaceAll("[^A-Za-z0-9]", "_") + ".png";
    }

    public void cancelRequests(){
        // Does nothing before onCreate has created the queue.
        if(requestQueue != null)
            requestQueue.cancelAll("StreetViewFragment");
    }

    /**
     * Builds a Basic token from the session's email and password, Base64-encoded with NO_WRAP so
     * the header value has no line breaks.
     */
    public Map<String, String> authHeaders() {
        Map<String, String> headers = new HashMap<>();
        String token = session.email + ":" + session.password;
        String basicAuth = "Basic " + Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", basicAuth);
        return headers;
    }
}
