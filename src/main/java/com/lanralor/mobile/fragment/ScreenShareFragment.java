/*
 * Runs the host side of a screen-sharing meeting. It asks for screen capture consent, fetches
 * temporary AWS credentials over an RPC post, then finds or creates a Kinesis Video signaling
 * channel named after the meeting's room id in a background task. The result starts a foreground
 * capture service whose extras carry the channel, endpoints, ICE servers, credentials and saved
 * audio state. The fragment binds to that service to toggle mic and video and to end the call, and
 * it reads status broadcasts between onResume and onPause. If a different meeting is already
 * running, it must be ended first.
 */
package com.lanralor.mobile.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.kinesisvideo.AWSKinesisVideoClient;
import com.amazonaws.services.kinesisvideo.model.ChannelRole;
import com.amazonaws.services.kinesisvideo.model.CreateSignalingChannelRequest;
import com.amazonaws.services.kinesisvideo.model.CreateSignalingChannelResult;
import com.amazonaws.services.kinesisvideo.model.DescribeSignalingChannelRequest;
import com.amazonaws.services.kinesisvideo.model.GetSignalingChannelEndpointRequest;
import com.amazonaws.services.kinesisvideo.model.GetSignalingChannelEndpointResult;
import com.amazonaws.services.kinesisvideo.model.ResourceEndpointListItem;
import com.amazonaws.services.kinesisvideo.model.ResourceNotFoundException;
import com.amazonaws.services.kinesisvideo.model.SingleMasterChannelEndpointConfiguration;
import com.amazonaws.services.kinesisvideosignaling.AWSKinesisVideoSignalingClient;
import com.amazonaws.services.kinesisvideosignaling.model.GetIceServerConfigRequest;
import com.amazonaws.services.kinesisvideosignaling.model.GetIceServerConfigResult;
import com.amazonaws.services.kinesisvideosignaling.model.IceServer;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanralor.customer.model.Meeting;
import com.lanralor.customer.model.MeetingProvider;
import com.lanralor.mobile.VideoChatConfigurationActivity;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.res.DrawableIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.ScreenCaptureFGService;
import com.lanralor.mobile.service.Session;
import com.lanralor.mobile.service.VolleySingleton;
import com.lanralor.mobile.util.CognitoConfig;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.KinesisUrlSigner;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenShareFragment extends Fragment {
    private static final String TAG = ScreenShareFragment.class.getSimpleName();
    private Context context;
    /**
     * True only after bindService succeeds and until unbindCaptureService runs, so unbindService
     * is never called without a binding.
     */
    private boolean bound;
    /**
     * Set by the background task from the RPC credentials. buildServiceArgs reads the keys for the
     * service from it.
     */
    private AWSCredentialsProvider credentialsProvider;
    /**
     * Cleared by updateSignalingChannelInfo and refilled by the background task. buildServiceArgs
     * copies them into the service Bundle.
     */
    private final List<ResourceEndpointListItem> endpoints = new ArrayList<>();
    private final List<IceServer> iceServers = new ArrayList<>();

    private TextView titleText;
    private TextView dateText;
    private TextView statusText;
    private ImageView micIcon;
    private ImageView videoIcon;
    private LinearLayout guestPanel;
    private ProgressBar progressBar;
    private Intent serviceIntent;
    /**
     * Reset to null before each lookup; it stays null if both the describe call and the create
     * call fail.
     */
    private String channelArn = null;
    private String region;
    private Button inviteButton;
    private ImageButton endCallButton;
    private ImageView shareIcon;
    /**
     * The audio mode and speakerphone state read just before startCaptureService switches audio;
     * both go to the service as extras.
     */
    private int originalAudioMode;
    private boolean originalSpeakerphoneOn;
    private Meeting meeting;
    private String webBaseUrl;
    private String rpcUrl;
    private static Intent screenCaptureResultData;
    private RequestQueue requestQueue;

    // registerForActivityResult must be called before the fragment is started, so the launcher is
    // registered when the fragment is constructed.
    private final ActivityResultLauncher<Intent> screenMirrorResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    int resultCode = result.getResultCode();
                    // RESULT_OK continues the chain toward the capture service. Other result codes
                    // besides RESULT_CANCELED do nothing here.
                    if (resultCode == Activity.RESULT_OK) {
                        // Kept in a static field so it outlives this fragment instance.
                        screenCaptureResultData = result.getData();
                        fetchTemporaryCredentials();
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        // On a refusal, no credentials are fetched and the mic and video controls
                        // stay disabled.
                        statusText.setText("Permission denied to share screen.");
                        progressBar.setVisibility(View.INVISIBLE);
                        setCallControlsEnabled(false);
                    }
                }
            });

    /**
     * Holds the last status string handled by statusReceiver, or "Not Connected" when none is
     * known. It is saved across recreation, and updateUi checks it for the exact value
     * "Connected".
     */
    private String connectionStatus;
    /**
     * The guest's email, or "guest" when the email is empty; it also decides whether guestPanel is
     * shown.
     */
    private String participantName;
    private BroadcastReceiver statusReceiver;
    private ScreenCaptureFGService captureService;

    /**
     * The WSS endpoint URI signed with the temporary credentials. It stays null when no WSS
     * endpoint was returned.
     */
    private String signedWssUri;

    /**
     * Looks up the meeting by id through the content provider. When no row matches, meeting is
     * left null.
     */
    public static ScreenShareFragment newInstance(VideoChatConfigurationActivity parent, Long meetingId) {
        ScreenShareFragment result = new ScreenShareFragment();
        ContentResolver resolver = parent.getContentResolver();
        Cursor cursor = resolver.query(MeetingProvider.contentUri, null, "meetingId=?", new String[]{meetingId.toString()}, null);
        if (cursor != null && cursor.moveToFirst()) {
            result.meeting = MeetingProvider.fromCursor(cursor);
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The microphone permission is requested only while an activity is attached and the
        // permission is not yet granted. The outcome is not awaited, and the view is inflated
        // right away.
        if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 9393);
        }
        return inflater.inflate(LayoutIds.fragmentScreenShare, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.context = view.getContext();
        // On recreation, the meeting is reloaded by the id that onSaveInstanceState stored, and
        // the last connection status is restored.
        if (savedInstanceState != null) {
            meeting = loadMeeting(savedInstanceState.getLong("meetingId"));
            this.connectionStatus = savedInstanceState.getString("connectionStatus");
        }

        String email = meeting.getGuestEmail();
        // isAllEmpty treats null and "" alike, so either gives the name "guest".
        participantName = StringUtils.isAllEmpty(email) ? "guest" : email;
        if (connectionStatus == null) {
            connectionStatus = "Not Connected";
        }


        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        webBaseUrl = mSharedPref.getString(LanralorConfig.ConfigKey.web_api_base_url.name(), "");
        // Drops the final four characters of the stored base URL; the share link and rpcUrl build
        // on the shortened value. For example, a stored "X/abcd" becomes "X/", which gives the
        // rpcUrl "X/srv/rpc.html".
        webBaseUrl = webBaseUrl.substring(0, webBaseUrl.length() - 4);
        rpcUrl = webBaseUrl + "srv/rpc.html";

        requestQueue = VolleySingleton.getInstance(context.getApplicationContext()).getRequestQueue();

        progressBar = view.findViewById(ViewIds.progressBar);
        titleText = view.findViewById(ViewIds.meetingTitle);
        dateText = view.findViewById(ViewIds.meetingDate);
        statusText = view.findViewById(ViewIds.connectionStatus);
        guestPanel = view.findViewById(ViewIds.guestPanel);

        // The receiver is only created here; onResume registers it. Replies to the
        // BROADCAST_STATUS intent sent next are handled only once that registration is in place.
        initStatusReceiver();
        sendStatusBroadcast();
        bindViews(view);

        // There are three cases. If the service runs for another meeting (for example, active id
        // 12 while this meeting is 15), the user must end that meeting first. If it runs for this
        // meeting, no new consent is asked and updateUi rebinds. If it is not running, the consent
        // flow starts.
        boolean isCurrentlyRunning = isServiceRunning(ScreenCaptureFGService.class);
        long activeId = getActiveMeetingId();
        if (isCurrentlyRunning && activeId != meeting.getMeetingId()) {
            showMeetingInProgressDialog();
        } else if (!isCurrentlyRunning) {
            requestScreenCapturePermission();
        }

        updateUi(isCurrentlyRunning);
    }

    /**
     * Always fills in the title and date. Only when the service already runs does it bind, show
     * the mic and video state from the session, and pick the connected or the waiting display.
     */
    private void updateUi(boolean isCurrentlyRunning) {
        titleText.setText(meeting.getTitle());
        dateText.setText(meeting.formatStartDate("EEE, d MMM yyyy 'at' h:mm a"));
        // The guest panel is visible only when the meeting has no guest email.
        guestPanel.setVisibility(participantName.equals("guest") ? View.VISIBLE : View.INVISIBLE);
        if (isCurrentlyRunning) {
            bindCaptureService();
            Session session = Session.init(null);
            boolean micEnabled = session.isMicEnabled();
            boolean videoEnabled = session.isVideoEnabled();

            micIcon.setImageResource(micEnabled ? DrawableIds.micOn : DrawableIds.micOff);
            videoIcon.setImageResource(videoEnabled ? DrawableIds.videoOn : DrawableIds.videoOff);

            // Only the exact status "Connected" enables the controls. Any other saved value, such
            // as "Working", shows the spinner and the waiting text.
            if (connectionStatus.equals("Connected")) {
                setCallControlsEnabled(true);
                statusText.setText(StringUtils.capitalize(participantName) + " is connected");
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                setCallControlsEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                statusText.setText("Waiting for " + participantName);
            }
        }
    }

    /**
     * Returns the meeting from the first matching row, or null when the query gives no cursor or
     * no rows.
     */
    private Meeting loadMeeting(Long meetingId) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MeetingProvider.contentUri, null, "meetingId=?", new String[]{meetingId.toString()}, null);
        Meeting result;
        if (cursor != null && cursor.moveToFirst()) {
            result = MeetingProvider.fromCursor(cursor);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            result = null;
        }

        return result;
    }

    /**
     * Returns -1 when there is no session. onViewCreated compares the value with this meeting's id
     * to detect another meeting in progress.
     */
    private long getActiveMeetingId() {
        long result = -1;
        Session session = Session.init(null);
        if (session != null) {
            result = session.getMeetingId();
        }

        return result;
    }

    /**
     * Posts a form request to rpcUrl. On success, the JSON "result" object supplies accessKeyId,
     * secretAccessKey and sessionToken for the channel setup. A malformed reply is only printed
     * and a network error only shows a toast, so in both cases no service is started.
     */
    private void fetchTemporaryCredentials() {
        StringRequest rpcRequest = new StringRequest(Request.Method.POST, rpcUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            JSONObject result = responseObj.getJSONObject("result");
                            // The task started here calls startCaptureService once it has
                            // filled region, channelArn, signedWssUri, endpoints and
                            // iceServers read by buildServiceArgs.
                            updateSignalingChannelInfo(result.getString("accessKeyId"), result.getString("secretAccessKey"), result.getString("sessionToken"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, "" + error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                try {
                    JSONObject params_json = new JSONObject();
                    JSONObject args = new JSONObject();
                    args.put("roomID", meeting.getRoomId());
                    params_json.put("rpcClass", "KinesisController");
                    params_json.put("rpcMethod", "getTemporaryCredentialsUx");
                    params_json.put("rpcSignature", "std");
                    params_json.put("args", args);
                    params.put("rpc", params_json.toString());
                } catch (JSONException e) {
                    DbLogger.logDebug(TAG, "Error creating request");
                }
                return params;
            }
        };
        requestQueue.add(rpcRequest);
    }

    /**
     * Turns each SCREEN_SHARE_STATUS extra into a status line. "Connected" enables the controls
     * and hides the spinner and guest panel. "Failed Trying to Connect" and "Not Connected" hide
     * the spinner. A null status or "Working" records "Working" and shows the waiting text. Any
     * other value is shown as-is without changing connectionStatus. An intent without the extra
     * shows "Not Connected".
     */
    private void initStatusReceiver() {
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                String message = "Not Connected";
                if (bundle.containsKey("SCREEN_SHARE_STATUS")) {
                    String status = bundle.getString("SCREEN_SHARE_STATUS");
                    message = status;
                    if (status != null && !status.equals("Working")) {
                        if (status.equals("Connected")) {
                            connectionStatus = status;
                            setCallControlsEnabled(true);
                            progressBar.setVisibility(View.INVISIBLE);
                            message = StringUtils.capitalize(participantName) + " is connected";
                            guestPanel.setVisibility(View.INVISIBLE);
                        } else if (status.equals("Failed Trying to Connect")) {
                            connectionStatus = status;
                            progressBar.setVisibility(View.INVISIBLE);
                            message = "You failed to connect to the meeting.";
                        } else if (status.equals("Not Connected")) {
                            connectionStatus = status;
                            progressBar.setVisibility(View.INVISIBLE);
                            message = StringUtils.capitalize(participantName) + " is disconnected from the meeting.";
                        }
                    } else {
                        connectionStatus = "Working";
                        message = "Waiting for " + participantName;
                    }
                }
                statusText.setText(message);
            }
        };
    }

    /**
     * The controls start disabled. A "Connected" broadcast, or updateUi finding a connected
     * service, enables them. The invite and share buttons both open the same share chooser.
     */
    private void bindViews(View view) {
        micIcon = view.findViewById(ViewIds.micButton);
        videoIcon = view.findViewById(ViewIds.videoButton);
        inviteButton = view.findViewById(ViewIds.inviteButton);
        shareIcon = view.findViewById(ViewIds.shareButton);
        endCallButton = view.findViewById(ViewIds.endCallButton);

        setCallControlsEnabled(false);
        micIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMic();
            }
        });
        videoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVideo();
            }
        });
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMeetingLink();
            }
        });
        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMeetingLink();
            }
        });
        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endCall();
            }
        });
    }

    /**
     * Compares the class name of every running service that ActivityManager reports with the given
     * class's name, and returns true on the first match.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
            String runningServiceClass = runningServiceInfo.service.getClassName();
            if (serviceClass.getName().equals(runningServiceClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The intent carries only the action "BROADCAST_STATUS" and no extras.
     */
    private void sendStatusBroadcast() {
        Intent fgServiceIntent = new Intent("BROADCAST_STATUS");
        context.sendBroadcast(fgServiceIntent);
    }

    /**
     * Opens the system screen-capture consent screen. The answer arrives in
     * screenMirrorResultLauncher, which goes on to fetchTemporaryCredentials on RESULT_OK.
     */
    private void requestScreenCapturePermission() {
        Context applicationContext = context.getApplicationContext();
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        screenMirrorResultLauncher.launch(mediaProjectionManager.createScreenCaptureIntent());
    }

    /**
     * Only the mic and video icons follow this flag; disabled icons are drawn at half opacity.
     */
    private void setCallControlsEnabled(boolean enabled) {
        float alpha = enabled ? 1f : .5f;
        videoIcon.setEnabled(enabled);
        micIcon.setEnabled(enabled);

        micIcon.setAlpha(alpha);
        videoIcon.setAlpha(alpha);
    }

    /**
     * Collects everything the capture service is started with into one Bundle: meeting id, region,
     * channel ARN, role flag, signed WSS URI, access and secret keys, ICE server details and the
     * WSS endpoint.
     */
    private Bundle buildServiceArgs(boolean isMaster) {
        Bundle bundle = new Bundle();
        // Meeting info
        bundle.putLong("meetingId", meeting.getMeetingId());
        bundle.putString("region", region);
        bundle.putString("channelArn", channelArn);
        bundle.putBoolean("isMaster", isMaster);
        bundle.putString("wsHost", signedWssUri);

        AWSCredentials creds = credentialsProvider.getCredentials();
        bundle.putString("accessKey", creds.getAWSAccessKeyId());
        bundle.putString("secretKey", creds.getAWSSecretKey());

        // The four ICE lists run in parallel, so index i in each one describes the same server;
        // two servers give four lists of size two. With no servers, all four keys are still
        // present but hold null.
        if (iceServers.size() > 0) {
            final ArrayList<String> userNames = new ArrayList<>(iceServers.size());
            final ArrayList<String> passwords = new ArrayList<>(iceServers.size());
            final ArrayList<Integer> ttls = new ArrayList<>(iceServers.size());
            final ArrayList<List<String>> uris = new ArrayList<>();
            for (IceServer iceServer : iceServers) {
                userNames.add(iceServer.getUsername());
                passwords.add(iceServer.getPassword());
                ttls.add(iceServer.getTtl());
                uris.add(iceServer.getUris());
            }
            bundle.putStringArrayList("iceServerUserName", userNames);
            bundle.putStringArrayList("iceServerPassword", passwords);
            bundle.putIntegerArrayList("iceServerTTL", ttls);
            bundle.putSerializable("iceServerUri", uris);
        } else {
            bundle.putStringArrayList("iceServerUserName", null);
            bundle.putStringArrayList("iceServerPassword", null);
            bundle.putIntegerArrayList("iceServerTTL", null);
            bundle.putSerializable("iceServerUri", null);
        }

        // If several WSS endpoints are listed, the last one overwrites the earlier ones under
        // "wssEndpoint".
        for (ResourceEndpointListItem endpoint : endpoints) {
            if (endpoint.getProtocol().equals("WSS")) {
                bundle.putString("wssEndpoint", endpoint.getResourceEndpoint());
            }
        }

        return bundle;
    }

    private void shareMeetingLink() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%smeet?room=%s", webBaseUrl, meeting.getRoomId()));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Acme Screenshare");
        sendIntent.setType("text/html");
        // The chooser lets the user pick the app that sends the link.
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        startActivity(shareIntent);
    }

    /**
     * "Yes" ends the running call and restarts the consent flow for this meeting. "No" finishes
     * the hosting activity and leaves the other meeting running.
     */
    private void showMeetingInProgressDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle("Meeting in Progress");
        dialogBuilder.setMessage("You must stop your current meeting before joining this one. Would you like to end the currently running meeting?");
        dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stops the running call first, then asks for screen capture permission again,
                // which starts this meeting once granted.
                endCall();
                statusText.setText("Starting new meeting...");
                progressBar.setVisibility(View.VISIBLE);
                requestScreenCapturePermission();
            }
        });
        dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Activity activity = (VideoChatConfigurationActivity) getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        dialogBuilder.create().show();
    }

    /**
     * Saves the current audio mode and speakerphone state, then switches to speakerphone in
     * communication mode. After that it starts the capture service with the channel Bundle, the
     * consent result and the saved audio values, and binds to the service so captureService
     * becomes available for the mic and video toggles.
     */
    private void startCaptureService() {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        originalAudioMode = manager.getMode();
        originalSpeakerphoneOn = manager.isSpeakerphoneOn();
        manager.setSpeakerphoneOn(true);
        manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        serviceIntent = new Intent(getContext(), ScreenCaptureFGService.class);
        Bundle bundle = buildServiceArgs(true);
        serviceIntent.putExtras(bundle);
        serviceIntent.putExtra("PermissionResultData", screenCaptureResultData);
        serviceIntent.putExtra("OriginalAudioMode", originalAudioMode);
        serviceIntent.putExtra("OriginalSpeakerPhone", originalSpeakerphoneOn);

        Context ctx = getContext();
        if (ctx != null) {
            // From Android O, a service started from the background must be started with
            // startForegroundService; older releases use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(serviceIntent);
            } else {
                ctx.startService(serviceIntent);
            }
            bindCaptureService();
        }
        endCallButton.setEnabled(true);
    }

    /**
     * Sets the icon from the session's state before the toggle, so it already shows the state the
     * toggle switches to. The change itself goes through the bound captureService.
     */
    private void toggleMic() {
        Session session = Session.init(null);
        boolean micEnabled = session.isMicEnabled();
        micIcon.setImageResource(micEnabled ? DrawableIds.micOff : DrawableIds.micOn);
        captureService.toggleMic();
    }

    private void toggleVideo() {
        Session session = Session.init(null);
        boolean videoEnabled = session.isVideoEnabled();

        videoIcon.setImageResource(videoEnabled ? DrawableIds.videoOff : DrawableIds.videoOn);
        try {
            // The new video state is the opposite of the session's current one. An interruption
            // while applying it is only printed.
            captureService.setVideoEnabled( ! videoEnabled);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void updateSignalingChannelInfo(String accessKey, String secretKey, String sessionToken) {
        // Clearing here keeps endpoints and ICE servers from an earlier run out of the new service
        // Bundle.
        this.endpoints.clear();
        this.iceServers.clear();
        channelArn = null;

        AsyncTask<Object, String, String> updateTask = new UpdateSignalingChannelInfoTask(this);
        try {
            // Runs in the background; onPostExecute starts the capture service
            updateTask.execute(accessKey, secretKey, sessionToken);
        } catch (Exception e) {
            Log.e(TAG, "Failed to run UpdateSignalingChannelInfoTask", e);
        }
    }

    /**
     * Static, and it holds the fragment only through a WeakReference, so the running task does not
     * keep a finished fragment alive.
     */
    static class UpdateSignalingChannelInfoTask extends AsyncTask<Object, String, String> {
        final WeakReference<ScreenShareFragment> fragmentRef;

        UpdateSignalingChannelInfoTask(ScreenShareFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(Object... params) {
            final String accessKey = (String) params[0];
            final String secretKey = (String) params[1];
            final String sessionToken = (String) params[2];

            final AWSCredentials creds;
            // An empty or null session token gives credentials made of only the access and secret
            // keys.
            if (!StringUtils.isEmpty(sessionToken)) {
                creds = new BasicSessionCredentials(accessKey, secretKey, sessionToken);
            } else {
                // Credentials made of the given keys only
                creds = new AWSCredentials() {
                    public String getAWSAccessKeyId() {
                        return accessKey;
                    }

                    public String getAWSSecretKey() {
                        return secretKey;
                    }
                };
            }

            // Wrap the credentials in a static provider
            fragmentRef.get().credentialsProvider = new StaticCredentialsProvider(creds);

            // Client for the signaling channel metadata calls
            AWSKinesisVideoClient client = new AWSKinesisVideoClient(fragmentRef.get().credentialsProvider.getCredentials());
            // The region from CognitoConfig serves for both clients and for signing the URI.
            String region = CognitoConfig.getRegion();
            fragmentRef.get().region = region;
            client.setRegion(Region.getRegion(region));
            client.setSignerRegionOverride(region);
            client.setServiceNameIntern("kinesisvideo");

            // Get the Channel ARN, creating the channel if it is not found
            try {
                DescribeSignalingChannelRequest describeSignalingChannelRequest = new DescribeSignalingChannelRequest();
                final String roomId = fragmentRef.get().meeting.getRoomId();
                describeSignalingChannelRequest.setChannelName(roomId);
                // Both describe and create use the meeting's room id as the channel name, so calls
                // for the same room reach one channel. Only ResourceNotFoundException leads to
                // creation. Any other failure just logs and leaves channelArn null.
                fragmentRef.get().channelArn = client.describeSignalingChannel(describeSignalingChannelRequest).getChannelInfo().getChannelARN();
            } catch (ResourceNotFoundException e) {
                // channelArn was reset to null before the task started, so a channel missing from
                // the describe call leads to a create.
                if (fragmentRef.get().channelArn == null) {
                    try {
                        CreateSignalingChannelRequest createSignalingChannelRequest = new CreateSignalingChannelRequest();
                        createSignalingChannelRequest.setChannelName(fragmentRef.get().meeting.getRoomId());
                        CreateSignalingChannelResult createSignalingChannelResult = client.createSignalingChannel(createSignalingChannelRequest);
                        fragmentRef.get().channelArn = createSignalingChannelResult.getChannelARN();
                    } catch (Exception ex) {
                        DbLogger.logError(TAG, ex.getMessage());
                    }
                }
            } catch (Exception e) {
                DbLogger.logError(TAG, e.getMessage());
            }

            // Get the endpoints for this Channel
            try {
                GetSignalingChannelEndpointRequest endpointRequest = new GetSignalingChannelEndpointRequest()
                        .withChannelARN(fragmentRef.get().channelArn).withSingleMasterChannelEndpointConfiguration(new SingleMasterChannelEndpointConfiguration().withProtocols("WSS", "HTTPS").withRole("MASTER"));

                GetSignalingChannelEndpointResult endpointResponse = client.getSignalingChannelEndpoint(endpointRequest);
                fragmentRef.get().endpoints.addAll(endpointResponse.getResourceEndpointList());
            } catch (Exception e) {
                DbLogger.logError(TAG, e.getMessage());
            }

            // Pick the WSS and HTTPS endpoints
            ResourceEndpointListItem wssEndpoint = null;
            ResourceEndpointListItem httpsEndpoint = null;
            for (ResourceEndpointListItem endpoint : fragmentRef.get().endpoints) {
                if (endpoint.getProtocol().equals("HTTPS")) {
                    httpsEndpoint = endpoint;
                } else if (endpoint.getProtocol().equals("WSS")) {
                    wssEndpoint = endpoint;
                }
            }

            String signedUriString;
            if (wssEndpoint != null) {
                signedUriString = wssEndpoint.getResourceEndpoint() + "?X-Amz-ChannelARN=" + fragmentRef.get().channelArn;
            } else {
                signedUriString = null;
            }
            // Sign the WSS URI with the credentials
            if (wssEndpoint != null) {
                final String endpoint = wssEndpoint.getResourceEndpoint();
                final URI channelEndpoint = URI.create(endpoint);
                // A session token goes into the signature only for session credentials; otherwise
                // an empty string is passed.
                final URI signedUri = KinesisUrlSigner.signUri(URI.create(signedUriString),
                        creds.getAWSAccessKeyId(), creds.getAWSSecretKey(),
                        (creds instanceof AWSSessionCredentials) ? ((AWSSessionCredentials) creds).getSessionToken() : "",
                        channelEndpoint, region);
                fragmentRef.get().signedWssUri = signedUri.toString();
            }

            // Fetch the ICE server configuration for the channel
            try {
                AWSKinesisVideoSignalingClient client2 = new AWSKinesisVideoSignalingClient(fragmentRef.get().credentialsProvider.getCredentials());
                client2.setRegion(Region.getRegion(region));
                client2.setSignerRegionOverride(region);
                client2.setServiceNameIntern("kinesisvideo");

                // The ICE request goes to the HTTPS endpoint found above. If none was found, the
                // exception this raises reaches the catch below and iceServers stays empty.
                client2.setEndpoint(httpsEndpoint.getResourceEndpoint());
                GetIceServerConfigRequest iceServerConfigRequest = new GetIceServerConfigRequest()
                        .withChannelARN(fragmentRef.get().channelArn)
                        .withClientId(ChannelRole.MASTER.name());
                GetIceServerConfigResult iceServerConfigResult = client2.getIceServerConfig(iceServerConfigRequest);
                for (IceServer iceServer : iceServerConfigResult.getIceServerList()) {
                    fragmentRef.get().iceServers.add(iceServer);
                }
            } catch (Exception e) {
                DbLogger.logError(TAG, e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String errorMsg) {
            if (errorMsg != null) {
                new AlertDialog.Builder(fragmentRef.get().getContext())
                        .setPositiveButton("OK", null)
                        .setMessage(errorMsg)
                        .create()
                        .show();
            }
            ScreenShareFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getContext() != null) {
                fragment.startCaptureService();
            }
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed. A successful bind only sets bound, while
     * captureService is filled later, when onServiceConnected runs.
     */
    void bindCaptureService() {
        boolean ok = false;
        Activity parent = (VideoChatConfigurationActivity) getActivity();
        if (parent != null) {
            Intent bind = new Intent(parent, ScreenCaptureFGService.class);
            if (parent.bindService(bind, captureConnection, Context.BIND_AUTO_CREATE)) {
                bound = true;
                ok = true;
            }
        }

        if (!ok) {
            Log.e(TAG, "Error: The requested service doesn't exist or this client isn't allowed to access it.");
        }
    }

    /**
     * Unbinds only when a binding exists, so calls that follow endCall, such as the one in
     * onDestroy, do nothing.
     */
    void unbindCaptureService() {
        Activity parent = (VideoChatConfigurationActivity) getActivity();
        if (parent != null && bound) {
            parent.unbindService(captureConnection);
            bound = false;
        }
    }

    /**
     * Holds the service instance from the local binder while connected and clears it when the
     * connection drops.
     */
    private ServiceConnection captureConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ScreenCaptureFGService.LocalBinder localBinder = (ScreenCaptureFGService.LocalBinder) service;
            captureService = localBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            captureService = null;
        }
    };

    /**
     * Does nothing unless the capture service is running. After recreation serviceIntent is null,
     * so a fresh intent naming the service class is built to stop it.
     */
    public void endCall() {
        Context ctx = getContext();
        if (ctx != null && isServiceRunning(ScreenCaptureFGService.class)) {
            if (serviceIntent == null) {
                serviceIntent = new Intent(ctx, ScreenCaptureFGService.class);
            }

            // A BIND_AUTO_CREATE binding keeps a service alive after stopService, so unbinding
            // must come first for the stop to take effect.
            unbindCaptureService();
            ctx.stopService(serviceIntent);
            endCallButton.setEnabled(false);
            setCallControlsEnabled(false);
            progressBar.setVisibility(View.INVISIBLE);
            statusText.setText("Call Ended");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindCaptureService();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so statusReceiver only updates the views while
        // the fragment is resumed.
        context.unregisterReceiver(statusReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            IntentFilter mIntentFilter = new IntentFilter("SCREEN_SHARE_STATUS");
            // The receiver is not exported, so it only gets broadcasts from this app. A failure to
            // register is ignored.
            ContextCompat.registerReceiver(context, statusReceiver, mIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These two values are what onViewCreated reads back to rebuild the meeting and status.
        outState.putLong("meetingId", meeting.getMeetingId());
        outState.putString("connectionStatus", connectionStatus);
    }
}
