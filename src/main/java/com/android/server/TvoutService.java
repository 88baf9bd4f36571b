/*
 * Drives HDMI and wireless-display output through the native Tvout object and exposes its
 * operations as the ITvoutService binder interface. The constructor starts a uevent observer,
 * registers two broadcast receivers, builds a wake lock and starts an orientation listener; after
 * that, all work happens in callbacks. mReceiver keeps shared flags for the cable, the cameras,
 * wireless display, presentations, the smart dock, the screen recorder and alarms. Those flags
 * decide what the orientation listener pushes to the camera rotation calls and to the
 * persist.sys.camera.* system properties. Most public methods forward straight to mTvout and
 * return its result.
 */
package com.android.server;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.hardware.Tvout;
import android.net.Uri;
import android.os.Handler;
import android.os.ITvoutService;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.os.UEventObserver;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Slog;
import android.view.OrientationEventListener;
import android.widget.Toast;

public class TvoutService extends ITvoutService.Stub {

    private static final String TAG = "TvoutService_Java";
    private static final boolean LOG = true;
    /**
     * Actions handled by vfbReceiver, which is registered apart from mReceiver.
     */
    public static final String ANDROID_HDMI_SET_FORCE_MIRROR_MODE = "samsung.intent.action.ANDROID_HDMI_SET_FORCE_MIRROR_MODE";
    public static final String ANDROID_HDMI_START_VFB = "samsung.intent.action.ANDROID_HDMI_START_VFB";
    public static final String ANDROID_HDMI_STOP_VFB = "samsung.intent.action.ANDROID_HDMI_STOP_VFB";
    /**
     * Read with a default of true when the extra is absent.
     */
    public static final String EXTRA_IS_FORCE_MIRROR = "isForceMirror";
    private Tvout mTvout;
    /**
     * Set by TvoutToast mode 4 and cleared by mode 5; the thread started in mode 4 keeps showing
     * its toast while this stays true.
     */
    private boolean HOME_THEATER_CONNECTED = false;
    /**
     * Built by TvoutInitWakeMode without reference counting, so a single release undoes any number
     * of acquires.
     */
    private PowerManager.WakeLock mWakeLock = null;
    private Context mContext = null;
    private SettingsObserver mSettingsObserver;
    private boolean mDreamsEnabledByDefaultConfig;
    private boolean mDreamsEnabledSetting;
    OrientationEventListener mOrientationListener = null;
    /**
     * Holds 0 or 1 and is copied to persist.sys.camera.connect at the end of every broadcast
     * mReceiver handles; 1 also blocks smart dock surface creation.
     */
    private long sCameraConnect = 0L;
    /**
     * Holds 0 to 3 and is written to persist.sys.camera.transform; the orientation listener sets
     * it, and camera switches toggle it between 0 and 2.
     */
    private long sTransform = 0L;
    private boolean CAMERA_ON = false;
    private boolean CAMERA_FRONT_ON = false;
    private boolean CAMERA_REAR_ON = false;
    /**
     * Last rotation in degrees from the orientation listener (0, 90, 180 or 270); setOrientation
     * holds the same value turned by 180 when the active camera changes.
     */
    private int newOrientation = 0;
    private int setOrientation = 0;
    /**
     * 0 after a rear camera start and 1 after a front camera start; the orientation listener uses
     * it to choose which rotation call and transform to use.
     */
    private int CAMERA_POSITION = 0;
    private boolean HDMI_CONNECT = false;
    private boolean RVF_CONNECT = false;
    /**
     * Taken from the isPresentationRunning extra; while it is 1, camera start broadcasts only
     * record which camera was requested.
     */
    private int PRESENTATION_RUNNING = 0;
	private boolean SMART_DOCK_CONNECT = false;
	/**
	 * Set on any alarm start and cleared only when an alarm stop arrives while the dock is
	 * connected.
	 */
	private boolean mAlarmReceivedFlag = false;
    private boolean ALLSHARE_CAST_CONNECT = false;
    private static final String ALLSHARE_CAST_GETSTATE = "android.intent.action.WIFI_DISPLAY";
    private static final String ALLSHARE_CAST_EXTRA_STATE = "state";
    private static final String CameraFrontStart = "com.sec.android.app.camera.ACTION_START_FRONT_CAMERA";
    private static final String CameraRearStart = "com.sec.android.app.camera.ACTION_START_BACK_CAMERA";
    private static final String CameraStop = "com.sec.android.app.camera.ACTION_STOP_CAMERA";
    private static final String CameraPosition = "CameraPosition";
    private static final String RemoteViewFinder = "com.samsung.android.app.camera.RVF";
    private static final String PresentationStateInfo = "android.app.presentation.ACTION_START_PRESENTATION_STATE";
	private static final String SCREENRECORDER_NOTIFY_EVENT = "android.intent.action.SCREENRECORDER_INFORMATION";
	private static final String SCREENRECORDER_STOP_EVENT = "android.intent.action.SCREENRECORDER_HDMI";
	public TelephonyManager mTelephonyManager = null;
	public PhoneStateListener mPhoneStateListener = null;
	/**
	 * Tracks the recorder's run or stop reports so that an HDMI connect can ask it to stop.
	 */
	private boolean SCREENRECORDER_STATE = false;

	/**
	 * Registered as filter actions, but onReceive compares indexes 0 to 2 one by one, so a new
	 * entry here also needs a new comparison there.
	 */
	public final String ALARM_STARTED[] = {
					"com.samsung.sec.android.clockpackage.alarm.ALARM_STARTED_IN_ALERT",
					"com.android.deskclock.ALARM_ALERT",
					"com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT"};

	public final String ALARM_STOPPED[] = {
					"com.samsung.sec.android.clockpackage.alarm.ALARM_STOPPED_IN_ALERT",
					"com.android.deskclock.ALARM_DONE",
					"com.samsung.sec.android.clockpackage.alarm.ALARM_STOP"};

    /**
     * Replays the HDMI connect sequence after a delay; the message contents are ignored, and only
     * the delivery time matters.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            TvoutSetStatus(true);
            TvoutSetCableStatus(true);
            TvoutSetWakeLock(true);
            TvoutSetDefaultString();
            TvoutGetAudioChannel();
            TvoutToast(1);
            TvoutSetOrientationMode(true);
        }
    };

    /**
     * Reads the audio channel only while the cable reports connected, and only logs the value.
     */
    private Handler mHandler1 = new Handler() {
        public void handleMessage(Message msg) {
            int channel = 0;
            if(TvoutGetCableStatus() == true) {
                Log.d(TAG, "   Calling TvoutGetAudioChannel !!!!!");
                channel = TvoutGetAudioChannel();
                Log.d(TAG, "   TvoutGetAudioChannel audioValue is: "+channel );
            }
        }
    };

    /**
     * Turns home theater switch events into toasts on this handler's looper: arg1 of 1 starts the
     * repeating toast, any other value stops it.
     */
    private final Handler mHTHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.arg1 ==1)
                TvoutToast(4);
            else
                TvoutToast(5);
        }
    };

    /**
     * A SWITCH_STATE of "1" counts as plugged; any other value, or a missing key, counts as
     * unplugged.
     */
    private UEventObserver mHDMIObserver = new UEventObserver() {
        public void onUEvent(UEvent event) {
            setTheaterPlugged("1".equals(event.get("SWITCH_STATE")));
        }
    };

    /**
     * mTvout and mContext must be set before the receivers are registered, since both receivers
     * use them.
     */
    public TvoutService(Context context) {
        if(LOG) {
            Log.i(TAG, "TvoutService +");
        }
        mTvout = new Tvout();
        this.mContext = context;
        // Watches the MHL switch device for home theater plug events.
        mHDMIObserver.startObserving("DEVPATH=/devices/virtual/switch/mhl_event_switch");
        TvoutRegistIntentReceiver();
        // Starts with a screen-dim wake lock, which is not acquired until a cable connects.
        TvoutInitWakeMode(this.mContext, PowerManager.SCREEN_DIM_WAKE_LOCK);
        setOrientationListener(this.mContext);
        if(LOG) {
            Log.i(TAG, "TvoutService -");
        }
    }

    /**
     * Replaces any existing wake lock with one of the given level and keeps the held state: if the
     * old lock was held, it is released and the new one is acquired.
     */
    private void TvoutInitWakeMode(Context context, int WakeModeflag) {
        boolean oldState = false;
        int WakeMode;

        if(mWakeLock != null) {
            Log.i(TAG, "mWakeLock is not null");
            if(mWakeLock.isHeld()) {
                oldState = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        if(LOG)
            Log.i(TAG, "TvoutInitWakeMode is called");

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

        // ON_AFTER_RELEASE keeps the screen on a little longer after release instead of dimming at
        // once.
        WakeMode = WakeModeflag | PowerManager.ON_AFTER_RELEASE;
        mWakeLock = pm.newWakeLock(WakeMode,"TvoutService_Java");
        if(LOG)
            Log.i(TAG, "TvoutInitWakeMode set the mode : " + WakeModeflag);
        // Without reference counting, the paired acquire and release in TvoutSetWakeLock need no
        // counting.
        mWakeLock.setReferenceCounted(false);

        if(oldState) {
            mWakeLock.acquire();
        }
    }

    /**
     * Registers mReceiver for cable, locale, camera, wireless display, dock, recorder,
     * presentation, screen and alarm actions, and registers vfbReceiver for the framebuffer
     * actions.
     */
    private void TvoutRegistIntentReceiver() {
        IntentFilter filter = new IntentFilter();

        filter.addAction("android.intent.action.HDMI_PLUGGED");
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(CameraRearStart);
        filter.addAction(CameraFrontStart);
        filter.addAction(CameraStop);
        filter.addAction(ALLSHARE_CAST_GETSTATE);
        filter.addAction("android.intent.action.USBHID_MOUSE_EVENT");
        filter.addAction(SCREENRECORDER_NOTIFY_EVENT);
        filter.addAction(RemoteViewFinder);
        filter.addAction(PresentationStateInfo);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        // Both alarm arrays are added in full, so each vendor variant reaches onReceive.
        for (int i = 0 ; i < ALARM_STARTED.length ; i++) {
            filter.addAction(ALARM_STARTED[i]);
        }
        for (int i = 0 ; i < ALARM_STOPPED.length ; i++) {
            filter.addAction(ALARM_STOPPED[i]);
        }

        mContext.registerReceiver(mReceiver, filter);

        //For FB updates to HDMI.
        IntentFilter filter_vfb = new IntentFilter();

        filter_vfb.addAction(ANDROID_HDMI_START_VFB);
        filter_vfb.addAction(ANDROID_HDMI_STOP_VFB);
        filter_vfb.addAction(ANDROID_HDMI_SET_FORCE_MIRROR_MODE);

        mContext.registerReceiver(vfbReceiver, filter_vfb);
    }

    /**
     * mOrientationListener is created only by setOrientationListener, which the constructor calls
     * after registering the receivers; the null checks cover calls made before that.
     */
    private void TvoutSetOrientationMode(boolean on) {
        if(on) {
            if(mOrientationListener != null)
                mOrientationListener.enable();
        } else {
            if(mOrientationListener != null)
                mOrientationListener.disable();
        }
    }

    /**
     * Idempotent: it acquires only when not held and releases only when held, so repeated connect
     * or disconnect events don't stack.
     */
    private void TvoutSetWakeLock(boolean on) {
        if(mWakeLock != null){
            if(on) {
                if(!(mWakeLock.isHeld())) {
                    if(LOG)
                        Log.i(TAG, "Acquire the lock for Wake status");
                    mWakeLock.acquire();
                }
            } else {
                if(mWakeLock.isHeld()) {
                    if(LOG)
                        Log.i(TAG, "release the lock for Wake status");
                    mWakeLock.release();
                }
            }
        }else {
            if(LOG)
                Log.e(TAG, "mWakeLock is null");
        }
    }

    /**
     * Central state machine: each branch updates the shared flags and calls into mTvout, and every
     * path falls through to the camera connect property write at the end.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean status = false;
            String action = null;

            // A break X leaves the labeled block early but still reaches the
            // persist.sys.camera.connect write after it.
            X: {
                action = intent.getAction();

                if(LOG)
                    Log.i(TAG, "TvoutService Action : " + action);

                if("android.intent.action.HDMI_PLUGGED".equals(action)) {
                    // A missing state extra is treated as a disconnect.
                    status = intent.getBooleanExtra("state", false);
                    if(LOG)
                        Log.i(TAG, "TvoutService HDMI : " + action + " status : " + status);

                    if (status ) {
                        // The recorder is asked to stop, and the connect sequence is replayed
                        // through mHandler 2000 ms later.
                        if(SCREENRECORDER_STATE == true) {
                            SCREENRECORDER_STATE = false;
                            Log.i(TAG, "HDMI is connected, send intent to terminate screen recorder");
                            Intent in = new Intent(SCREENRECORDER_STOP_EVENT);
                            mContext.sendBroadcast(in);
                            Message k = new Message();
                            k.obj = "HDMI connected. ScreenRecorder is  turned off";
                            mHandler.sendMessageDelayed(k, 2000);
                        }

                        HDMI_CONNECT = true;
                        //Set orientation listener mode.
                        TvoutSetOrientationMode(true);
                        // With wireless display active, it is asked to stop, and the connect
                        // sequence is deferred to mHandler for 2000 ms instead of running now.
                        if (ALLSHARE_CAST_CONNECT == true) {
                            TvoutTeminateWFD();
                            TvoutToast(3);
                            Message m = new Message();
                            m.obj = "HDMI connected. AllShare Cast turned off";
                            mHandler.sendMessageDelayed(m, 2000);
                        }
                        else {
							// The order of steps is: enable the native output, mark the cable
							// connected, hold the wake lock, then push the message text, audio
							// channel, toast and orientation listener.
							TvoutSetStatus(status);
							TvoutSetCableStatus(status);
							TvoutSetWakeLock(status);
							TvoutSetDefaultString();
							TvoutGetAudioChannel();
							TvoutToast(1);
							TvoutSetOrientationMode(true);
							// Writes 1 to the GPU lock node while HDMI is connected; the
							// disconnect branch writes 0.
							TvoutSetGpuLock("/sys/power/gpu_lock", 1);
							// The dock surface is created only with the dock connected, no camera
							// active, and no surface present yet.
							if(SMART_DOCK_CONNECT && (sCameraConnect != 1L) && (TvoutGetSmartDockSurfaceStatus() == 0)) {
								TvoutCreateSmartDockSurface();
							}
						}
					} else {
                        // Reads the cable status before clearing it, so the unplug toast shows
                        // only when the native side thought a cable was connected.
                        boolean tvout_connect = TvoutGetCableStatus();
                        TvoutSetStatus(status);
                        TvoutSetCableStatus(status);
                        TvoutSetWakeLock(status);
                        HDMI_CONNECT = false;
                        TvoutSetGpuLock("/sys/power/gpu_lock", 0);
                        // Clears both camera properties so that consumers don't keep HDMI-era
                        // transforms.
                        SystemProperties.set("persist.sys.camera.transform", "0");
                        SystemProperties.set("persist.sys.camera.connect", "0");

                        //Set orientation listener mode.
                        TvoutSetOrientationMode(false);

                        if (SMART_DOCK_CONNECT) {
                            if(1 == TvoutGetSmartDockSurfaceStatus()) {
                                TvoutDestroySmartDockSurface();
                            }
                        }

                        if (tvout_connect)
                            TvoutToast(2);
                    }
                } else if(Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                    if(LOG)
                        Log.i(TAG, "Locale changed : " + action);
                    TvoutSetDefaultString();
                    break X;
                } else if (RemoteViewFinder.equals(action)) {
                    boolean running = intent.getBooleanExtra("running", false);
                    // Acts only on a change, so repeated broadcasts in the same state do nothing.
                    // Running resets the rear rotation to 0 and sets transform 3; stopping sets it
                    // to 0.
                    if(running != RVF_CONNECT) {
                        TvoutSetRearCameraRotation(0);
                        if(running)
                            sTransform = 3;
                        else if(!running)
                            sTransform = 0;
                        SystemProperties.set("persist.sys.camera.transform", Long.toString(sTransform));
                        RVF_CONNECT = running;
                    }
                    break X;
                } else if(PresentationStateInfo.equals(action)) {
                    // When a presentation ends (value 0), this applies a camera start that arrived
                    // while it ran: CAMERA_REAR_ON or CAMERA_FRONT_ON is set but CAMERA_ON is
                    // still false.
                    PRESENTATION_RUNNING = intent.getIntExtra("isPresentationRunning", 0);
                    if(PRESENTATION_RUNNING == 0) {
                        if(CAMERA_REAR_ON && (CAMERA_ON !=true)) {
                            if(HDMI_CONNECT && SMART_DOCK_CONNECT) {
                                if(1 == TvoutGetSmartDockSurfaceStatus()) {
                                    TvoutDestroySmartDockSurface();
                                }
                            }
                            if(CAMERA_POSITION != 0) {
                                // Switching cameras turns the picture by 180 degrees; for example,
                                // newOrientation 90 becomes 270.
                                setOrientation = (newOrientation + 180) % 360;
                                TvoutSetRearCameraRotation(setOrientation);

                                // Swaps transform 0 and 2 for the camera switch; transforms 1 and
                                // 3 are left unchanged.
                                if (sTransform == 0)
                                    sTransform = 2;
                                else if (sTransform == 2)
                                    sTransform = 0;
                                SystemProperties.set("persist.sys.camera.direction",Long.toString(0));
                                SystemProperties.set("persist.sys.camera.transform", Long.toString(sTransform));
                            } else 
                                TvoutSetRearCameraRotation(newOrientation);
                            TvoutSetOrientationMode(true);
                            sCameraConnect = 1;
                            CAMERA_POSITION = 0;
                            CAMERA_ON = true;
                        } else if(CAMERA_FRONT_ON && (CAMERA_ON !=true)) {
                            if(HDMI_CONNECT && SMART_DOCK_CONNECT) {
                                if(1 == TvoutGetSmartDockSurfaceStatus()) {	
                                    TvoutDestroySmartDockSurface();
                                }
                            }
                            if(CAMERA_POSITION != 1) {
                                setOrientation = (newOrientation + 180) % 360;
                                TvoutSetFrontCameraRotation(setOrientation);

                                if (sTransform == 0)
                                    sTransform = 2;
                                else if (sTransform == 2)
                                    sTransform = 0;
                                SystemProperties.set("persist.sys.camera.direction",Long.toString(1));
                                SystemProperties.set("persist.sys.camera.transform", Long.toString(sTransform));
                            } else
                                TvoutSetFrontCameraRotation(newOrientation);
                            
                            CAMERA_ON = true;
                            CAMERA_POSITION = 1;
                            TvoutSetOrientationMode(true);
                            sCameraConnect = 1;
                        }
                    }
                } else if(CameraRearStart.equals(action) && !RVF_CONNECT){
                    CAMERA_REAR_ON = true;
                    // During a presentation, only the request is recorded; the presentation-end
                    // branch applies it later.
                    if(PRESENTATION_RUNNING == 1) {
                        break X;                     
                    }
                    // The dock surface is torn down so that the camera output can use the display.
                    if(HDMI_CONNECT && SMART_DOCK_CONNECT) {
                        if(1 == TvoutGetSmartDockSurfaceStatus()) {	
                            TvoutDestroySmartDockSurface();
                        }
                    }

                    if(CAMERA_POSITION != 0) {
                        setOrientation = (newOrientation + 180) % 360;
                        // Unlike the presentation-end path, this applies only 90 or 270. For
                        // example, a newOrientation of 180 flips to 0 and no rotation is sent.
                        if((setOrientation == 90) || (setOrientation == 270) ) {
                            TvoutSetRearCameraRotation(setOrientation);
                        }
                        if (sTransform == 0)
                            sTransform = 2;
                        else if (sTransform == 2)
                            sTransform = 0;
                        // persist.sys.camera.direction records the newly active camera: 0 for rear
                        // here and 1 for front in the next branch.
                        SystemProperties.set("persist.sys.camera.direction",Long.toString(0));
                        SystemProperties.set("persist.sys.camera.transform", Long.toString(sTransform));
                    } else 
                        TvoutSetRearCameraRotation(newOrientation);
                    TvoutSetOrientationMode(true);
                    sCameraConnect = 1;
                    CAMERA_POSITION = 0;
                    CAMERA_ON = true;
                } else if(CameraFrontStart.equals(action) && !RVF_CONNECT){
                    CAMERA_FRONT_ON = true;
                    if(PRESENTATION_RUNNING == 1) {
                        break X;                     
                    }
                    if(HDMI_CONNECT && SMART_DOCK_CONNECT) {
                        if(1 == TvoutGetSmartDockSurfaceStatus()) {	
                            TvoutDestroySmartDockSurface();
                        }
                    }
                    if(CAMERA_POSITION != 1) {
                        setOrientation = (newOrientation + 180) % 360;
                        if((setOrientation == 90) || (setOrientation == 270) ) {
                            TvoutSetFrontCameraRotation(setOrientation);
                        }							
                        if (sTransform == 0)
                            sTransform = 2;
                        else if (sTransform == 2)
                            sTransform = 0;
                        SystemProperties.set("persist.sys.camera.direction",Long.toString(1));
                        SystemProperties.set("persist.sys.camera.transform", Long.toString(sTransform));
                    } else
                        TvoutSetFrontCameraRotation(newOrientation);							
                    CAMERA_ON = true;
                    CAMERA_POSITION = 1;
                    TvoutSetOrientationMode(true);
                    sCameraConnect = 1;
                } else if(CameraStop.equals(action)) {
                    int currentOrientation = 0;
                    CAMERA_REAR_ON = false;
                    CAMERA_FRONT_ON = false;

                    // Uses the configuration orientation, not the sensor value, to choose the
                    // video rotation once the camera stops.
                    currentOrientation = context.getResources().getConfiguration().orientation;
                    Log.i(TAG, "Orientation received as  = "+currentOrientation);

                    if(RVF_CONNECT) {
                        TvoutSetRearCameraRotation(0);
                        sTransform =0;
                        SystemProperties.set("persist.sys.camera.transform", Long.toString(sTransform));
                        RVF_CONNECT = false;
                    }

                    // During a presentation, CAMERA_ON, sCameraConnect and the listener are left
                    // as they were.
                    if (PRESENTATION_RUNNING != 1) {

                        if(HDMI_CONNECT && SMART_DOCK_CONNECT) {
                            if(TvoutGetSmartDockSurfaceStatus() == 0) {
                               TvoutCreateSmartDockSurface();
                            } 
                        }
                        CAMERA_ON = false;
                        TvoutSetOrientationMode(false);
                        // Landscape maps to 270 degrees; every other configuration maps to 0.
                        if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                            TvoutSetVideoRotation(270);
                        } else {
                            TvoutSetVideoRotation(0);
                        }
                        sCameraConnect = 0;
                    }
                } else if(Intent.ACTION_SCREEN_OFF.equals(action)) {
                    TvoutSetOrientationMode(false);
                } else if(Intent.ACTION_SCREEN_ON.equals(action)) {
                    // Re-enables native output and cable status after screen-on, because the
                    // connect sequence may have run before the screen went off.
                    if(HDMI_CONNECT) {
                        TvoutSetOrientationMode(true);
                        TvoutSetStatus(true);
                        TvoutSetCableStatus(true);
                        TvoutGetAudioChannel();
                    } else if(ALLSHARE_CAST_CONNECT) {
                        TvoutSetOrientationMode(true);
                    }
                } else if(ALLSHARE_CAST_GETSTATE.equals(action) && !RVF_CONNECT) {
                    int state = intent.getIntExtra(ALLSHARE_CAST_EXTRA_STATE, 0);
                    if (state == 1) {
                        Log.d(TAG, "AllShare Cast Connected !!!!!");
                        TvoutSetWFDStatus(true);
                        ALLSHARE_CAST_CONNECT = true;
                        TvoutSetOrientationMode(true);
                    } else {
                        Log.d(TAG, "AllShare Cast NOT Connected !!!!!");
                        TvoutSetWFDStatus(false);
                        ALLSHARE_CAST_CONNECT = false;
                        SystemProperties.set("persist.sys.camera.transform", "0");
                        SystemProperties.set("persist.sys.camera.connect", "0");
                        //Set orientation listener mode.
                        TvoutSetOrientationMode(false);
                    }
				}
				else if(SCREENRECORDER_NOTIFY_EVENT.equals(action)){
					Log.d(TAG, "Screen recorder intent is received");
					// Only "run" and "stop" change the flag; any other value leaves it as it was.
					String mstate = intent.getStringExtra("IsRunning");
					Log.i(TAG, "ScreenRecorder State is: " + mstate);
					if (mstate.equals("run")) 
						SCREENRECORDER_STATE = true;
					else if(mstate.equals("stop")) 
						SCREENRECORDER_STATE = false;
				}

                else if ("android.intent.action.USBHID_MOUSE_EVENT".equals(action)) {

                    // 1 means connected and 0 means disconnected; other values skip both branches
                    // but still reach the call listener block.
                    int m_dockState = intent.getIntExtra("android.intent.extra.device_state", 0);
					Log.d(TAG, "Smart Dock Event Received !!!!!  Dock Status :  " + m_dockState);
					if (1 == m_dockState) {
						Log.d(TAG, "Mouse  Connected  Smart Dock!!!!!");
						SMART_DOCK_CONNECT = true;
						if (HDMI_CONNECT && SMART_DOCK_CONNECT) {
							if(sCameraConnect != 1 && TvoutGetSmartDockSurfaceStatus() == 0) {
								TvoutCreateSmartDockSurface();
							}
						}
					}
					else if (m_dockState == 0 ) {
						Log.d(TAG, "Mouse Disconnected from Smart Dock!!!!!");
						SMART_DOCK_CONNECT = false;
						if (1 == TvoutGetSmartDockSurfaceStatus()) {
							TvoutDestroySmartDockSurface();
						}
					}

					// The call listener is created once and reused; each dock-connected event
					// registers it again with TelephonyManager.
					if (SMART_DOCK_CONNECT) {
						if (mTelephonyManager == null)
							mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
						// monitor phone call activities
						if (mTelephonyManager != null) {
							try {
								if (mPhoneStateListener == null) {
									mPhoneStateListener = new PhoneStateListener() {
										public void onCallStateChanged(int state, String incomingNumber) {
											switch (state) {
												// A ringing call removes the dock surface; idle and
												// off-hook recreate it when HDMI and the dock are
												// connected, no camera is active, and no surface
												// exists.
												case TelephonyManager.CALL_STATE_RINGING:
												   if (1 == TvoutGetSmartDockSurfaceStatus()) {
														TvoutDestroySmartDockSurface();
												   }
												   break;
												default:
													if (HDMI_CONNECT && SMART_DOCK_CONNECT && (sCameraConnect != 1L)
															&& (TvoutGetSmartDockSurfaceStatus() == 0)) {
														TvoutCreateSmartDockSurface();
													}
													break;
											}
										}
									};
								}
								mTelephonyManager.listen(mPhoneStateListener,
											 PhoneStateListener.LISTEN_CALL_STATE);
							}
							catch(SecurityException e) {
								Log.w(TAG, "Phone window manager doesn't have the permssion READ_PHONE_STATE. " 
												+ "please defines it via <uses-permssion> in AndroidManifest.xml.");
							}
						}				
					break X;                     
					}

					else {
						// A dock disconnect stops call monitoring by listening for no events.
						if (mTelephonyManager != null) {
							mTelephonyManager.listen(mPhoneStateListener,
								 PhoneStateListener.LISTEN_NONE);
						}		
					break X;                     
					}
				}

				else if (ALARM_STARTED[0].equals(action) || ALARM_STARTED[1].equals(action) || ALARM_STARTED[2].equals(action)) {
					mAlarmReceivedFlag = true;
					if (mAlarmReceivedFlag && SMART_DOCK_CONNECT ==true) {
						if(1 == TvoutGetSmartDockSurfaceStatus()) {
							TvoutDestroySmartDockSurface();
						}
					}
					break X;                     
				}
				else if (ALARM_STOPPED[0].equals(action) || ALARM_STOPPED[1].equals(action) || ALARM_STOPPED[2].equals(action)) {
					// The surface is recreated only when an alarm start was seen and the dock is
					// still connected; otherwise, the flag stays set.
					if (mAlarmReceivedFlag && SMART_DOCK_CONNECT) {
						TvoutCreateSmartDockSurface();
						mAlarmReceivedFlag = false;
					}
					break X;                     
				}
			}
			// Runs after every handled broadcast, even one that matched no branch.
			SystemProperties.set("persist.sys.camera.connect", Long.toString(sCameraConnect));
        }
    };

    /**
     * Starts or stops the native framebuffer thread; the force-mirror action is only read and
     * logged here.
     */
    private BroadcastReceiver vfbReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
             String action = null;

             action = intent.getAction();

             if(ANDROID_HDMI_START_VFB.equals(action)) {
                 // The fixed sizes go in as height 1920 and width 1080, in that argument order.
                 int height = 1920;
                 int width = 1080;
                 mTvout.TvoutStartStopVFBThread(height, width, true);
             } else if(ANDROID_HDMI_STOP_VFB.equals(action)) {
                 mTvout.TvoutStartStopVFBThread(0, 0, false);
                 return;
             } else if (ANDROID_HDMI_SET_FORCE_MIRROR_MODE.equals(action)) {
                 boolean isForceMirrorMode = intent.getBooleanExtra(EXTRA_IS_FORCE_MIRROR, true);
                 Log.i(TAG, "ANDROID_HDMI_SET_FORCE_MIRROR_MODE :  argument:" + isForceMirrorMode);
             }
         }
    };

    /**
     * The binder methods below forward to mTvout and return its result, except where a comment
     * says otherwise.
     */
    public int IsExternalSupport3D() { 
        return mTvout.IsExternalSupport3D();
    }

    public int SetExternal3DMode(int mode) {
        return mTvout.SetExternal3DMode(mode);
    }

    public boolean TvoutCreateSmartDockSurface() { 
        return mTvout.TvoutCreateSmartDockSurface();
    }

    public boolean TvoutDestroySmartDockSurface() {
        return mTvout.TvoutDestroySmartDockSurface();
    }

    public int TvoutGetAudioChannel() {
        return mTvout.TvoutGetAudioChannel();
    }

    public boolean TvoutGetCableStatus() {
        return mTvout.TvoutGetCableStatus();
    }

    public boolean TvoutGetEVFStatus() {
        return mTvout.TvoutGetEVFStatus();
    }

    public int TvoutGetResolution() {
        return mTvout.TvoutGetResolution();
    }

    public int TvoutGetSmartDockSurfaceStatus() {
        return mTvout.TvoutGetSmartDockSurfaceStatus();
    }

    public boolean TvoutGetStatus() {
        return mTvout.TvoutGetStatus();
    }

    public boolean TvoutGetSubtitleStatus() {
        return mTvout.TvoutGetSubtitleStatus();
    }

    public boolean TvoutGetSuspendStatus() {
        return mTvout.TvoutGetSuspendStatus();
    }

    public int TvoutGetVideoMode() {
        return mTvout.TvoutGetVideoMode();
    }

    public int TvoutGetVideoRotation() {
        return mTvout.TvoutGetVideoRotation();
    }

    public boolean TvoutPostSubtitle(String subtitle, int timeout) {
        // A null subtitle returns false without calling the native layer.
        if( null == subtitle) {
            return false;
        }
        return mTvout.TvoutPostSubtitle(subtitle, timeout);
    }

    public boolean TvoutPostSuspend(String message) {
        return mTvout.TvoutPostSuspend(message);
    }

    public boolean TvoutPostSuspendWithFontSize(String message, int fontsize) {
        return mTvout.TvoutPostSuspendWithFontSize(message, fontsize);
    }

    public int TvoutRegisterEVF(boolean on) {
        return mTvout.TvoutRegisterEVF(on);
    }

    public boolean TvoutSetCableStatus(boolean status) {
        return mTvout.TvoutSetCableStatus(status);
    }

    /**
     * Pushes a fixed message text to the native layer; mReceiver calls this on connect and again
     * on every locale change.
     */
    public boolean TvoutSetDefaultString() {
        String toast = null;
        toast = "HDMI not available while application is running. Application will display on phone only";
        if(LOG)
            Log.i(TAG, "TvoutSetDefaultString : " + toast);
        return mTvout.TvoutSetDefaultString(toast);
    }

    public boolean TvoutSetEVFStatus(boolean active) {
        return mTvout.TvoutSetEVFStatus(active);
    }

    /**
     * Sets sys.ext_orientation from transform 0 to 3 before forwarding. An out-of-range value is
     * logged, the property is left as it was, and the value is still forwarded.
     */
    public boolean TvoutSetExternalUITransform(int transform) {
       switch(transform) {
                case 0:
                    SystemProperties.set("sys.ext_orientation", "4");
                    break;
                case 1:
                    SystemProperties.set("sys.ext_orientation", "3");
                    break;
                case 2:
                    SystemProperties.set("sys.ext_orientation", "7");
                    break;
                case 3:
                    SystemProperties.set("sys.ext_orientation", "0");
                    break;
                default: /* Invalid Mode */
                    Log.e(TAG, "External Transform Value Invalid");
                    break;
        }

        return mTvout.TvoutSetExternalUITransform(transform);
    }

    public boolean TvoutSetForceMirrorMode(boolean state) {
        return mTvout.TvoutSetForceMirrorMode(state);
    }

    public boolean TvoutSetFrontCameraRotation(int rotationDegrees) {
        return mTvout.TvoutSetFrontCameraRotation(rotationDegrees);
    }

    /**
     * The HDMI handlers write 1 on connect and 0 on disconnect to /sys/power/gpu_lock.
     */
    public boolean TvoutSetGpuLock(String rest_lock_path, int value) {
        return mTvout.TvoutSetGpuLock(rest_lock_path,value);
    }

    public boolean TvoutSetOrientation(int cameraOrientation) {
        return  mTvout.TvoutSetOrientation(cameraOrientation);
    }

    public boolean TvoutSetOutputMode(int mode) {
        return mTvout.TvoutSetOutputMode(mode);
    }

    public boolean TvoutSetPause(boolean status) {
        return mTvout.TvoutSetPause(status);
    }

    public boolean TvoutSetRearCameraRotation(int rotationDegrees) {
        return mTvout.TvoutSetRearCameraRotation(rotationDegrees);
    }

    public boolean TvoutSetResolution(int mode) {
        return mTvout.TvoutSetResolution(mode);
    }

    public boolean TvoutSetStatus(boolean on) {
        return mTvout.TvoutSetStatus(on);
    }

    public boolean TvoutSetSubtitleStatus(boolean status) {
        return mTvout.TvoutSetSubtitleStatus(status);
    }

    public boolean TvoutSetSuspendStatus(boolean status) {
        return mTvout.TvoutSetSuspendStatus(status);
    }

    public boolean TvoutSetVideoMode(int type) {
        return  mTvout.TvoutSetVideoMode(type);
    }

    public boolean TvoutSetVideoRotation(int rotationDegrees) {
        return mTvout.TvoutSetVideoRotation(rotationDegrees);
    }

    public boolean TvoutSetWFDStatus(boolean status) {
        return mTvout.TvoutSetWFDStatus(status);
    }

    /**
     * Only broadcasts a terminate request with the "Control" extra and always returns true; the
     * display stop is reported later through the wireless display state broadcast.
     */
    public boolean TvoutTeminateWFD() {
        Log.i(TAG, "WFD is running, send intent to terminate");
        Intent m_WFDIntent = new Intent("android.intent.action.WIFI_DISPLAY_REQ");
        m_WFDIntent.putExtra("Control", "terminate");
        mContext.sendBroadcast(m_WFDIntent);
        return true;
    }

    /**
     * Modes 1 to 3 show short resource toasts for plug, unplug and wireless display stop. Mode 4
     * starts a thread that keeps showing a long toast while HOME_THEATER_CONNECTED is true, and
     * mode 5 clears that flag. Any other mode does nothing.
     */
    public void TvoutToast(int mode) { 
        String text = null;
        if (mode == 1) {
            text = mContext.getString(com.android.internal.R.string.tvout_plugged);
            Log.i(TAG, "TvoutToast : " + text);
            Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
        } else if (mode == 2) {
            text = mContext.getString(com.android.internal.R.string.tvout_unplugged);
            Log.i(TAG, "TvoutToast : " + text);
            Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
        } else if (mode == 3) {
            text = mContext.getString(com.android.internal.R.string.allshare_cast_unplugged);
            Log.i(TAG, "TvoutToast : " + text);
            Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
        } else if (mode == 4) {
            text = mContext.getString(com.android.internal.R.string.home_theater_connnected);
            Log.i(TAG, "TvoutToast : " + text);
            final Toast t = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
            t.setDuration(Toast.LENGTH_LONG);
            HOME_THEATER_CONNECTED = true;

            new Thread() {
                public void run() {
                    while(HOME_THEATER_CONNECTED ) {
                        t.show();
                        t.show();
                        t.show();
                    }
                }
            }.start();
        } else if (mode == 5) {
            HOME_THEATER_CONNECTED = false;
        }
    }

    public boolean TvoutVideoPlayingStatus(boolean playing) {
        return mTvout.TvoutVideoPlayingStatus(playing);
    }

    /**
     * Called on the uevent observer thread; it packs the plug state into arg1 for mHTHandler.
     */
    void setTheaterPlugged(boolean value) {
        Log.i(TAG, "Event received as  = "+value);
        Message message = new Message();
        if (value)
            message.arg1 = 1;
        else
            message.arg1 = 0;

        mHTHandler.sendMessage(message);
    }
    
    /**
     * Creates the listener only once, resets the transform property when no camera is on, then
     * enables the listener. It is safe to call more than once.
     */
    private void setOrientationListener(Context mContext) {

        if (mOrientationListener == null) {
            mOrientationListener = new OrientationEventListener(mContext) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // Readings without a known angle are skipped, so the last transform stays in
                    // effect.
                    if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                        return;
                    }
                    // Default for the active camera, set before bucketing; every bucket below then
                    // overwrites it.
                    if(CAMERA_POSITION == 0) {
                        newOrientation = 90;
                    } else {
                        newOrientation = 270;
                    }

                    // The raw angle goes to the native layer before reduction and bucketing.
                    TvoutSetOrientation(orientation);

                    orientation = orientation % 360;

                    // Sorts the angle into four 90-degree sectors. For example, 100 gives
                    // transform 1 and rotation 180; 200 with the rear camera gives 2 and 270; 300
                    // gives 3 and 0.
                    if (orientation < 45 || orientation >=315) {
                            if(CAMERA_POSITION == 0) {
                                    sTransform = 0;
                                    newOrientation = 90;
                            } else {
                                    sTransform = 2;
                                    newOrientation = 270;
                            }
                            // For angles from 315 to 359, this sets the same transform the outer
                            // branch already chose.
                            if(orientation >= 315) {
                                    if(orientation < 360) {
                                            if(CAMERA_POSITION == 0) {
                                                    sTransform = 0;
                                            } else {
                                                    sTransform = 2;
                                            }
                                    }
                            }
                    } else if (orientation <  135){
                            sTransform = 1;
                            newOrientation = 180;
                    } else if (orientation <225) {
                            if(CAMERA_POSITION == 0) {
                                    sTransform = 2;
                                    newOrientation = 270;
                            } else {
                                    sTransform = 0;
                                    newOrientation = 90;
                            }
                    } else {
                            sTransform = 3;
                            newOrientation = 0;
                    }
                    // Applied only while a camera is on with HDMI, or with wireless display when
                    // neither RVF nor a presentation is active; otherwise, only the fields are
                    // updated.
                    if( (CAMERA_ON && HDMI_CONNECT) || (CAMERA_ON && ALLSHARE_CAST_CONNECT && RVF_CONNECT != true && PRESENTATION_RUNNING != 1)) {
                      SystemProperties.set("persist.sys.camera.transform",Long.toString(sTransform));
                      if(CAMERA_POSITION == 0) {
				TvoutSetRearCameraRotation(newOrientation);
			} else { 
				TvoutSetFrontCameraRotation(newOrientation);
			}
		    }	
                }
            };
        }

        // Without an active camera, the transform property starts at 0 so that no stale rotation
        // is used.
        if(CAMERA_ON != true) {
            SystemProperties.set("persist.sys.camera.transform", "0");
        }

        mOrientationListener.enable();
    }

    /**
     * Tracks the screensaver setting and drives the wake lock from it: enabled releases the lock
     * and disabled acquires it. Its constructor reads mContext, so it must be built after mContext
     * is set.
     */
    private final class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
            mDreamsEnabledByDefaultConfig = mContext.getResources().getBoolean(
                    com.android.internal.R.bool.config_dreamsEnabledByDefault);
            // The stored setting is read for the current user, and the config default is used when
            // the setting is absent.
            mDreamsEnabledSetting = (Settings.Secure.getIntForUser(mContext.getContentResolver(),
                    Settings.Secure.SCREENSAVER_ENABLED,
                    (mDreamsEnabledByDefaultConfig ? 1 : 0),
                    UserHandle.USER_CURRENT) != 0);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Slog.d(TAG, "SettingsObserver: onChange: " + uri);
            ContentResolver resolver = mContext.getContentResolver();
            mDreamsEnabledSetting = (Settings.Secure.getIntForUser(resolver,
                    Settings.Secure.SCREENSAVER_ENABLED,
                    (mDreamsEnabledByDefaultConfig ? 1 : 0),
                    UserHandle.USER_CURRENT) != 0);
            // Runs whenever the observed setting changes, whatever the cable state.
            if (mDreamsEnabledSetting) {
                TvoutSetWakeLock(false);
            } else {
                TvoutSetWakeLock(true);
            }
        }
    }
}
