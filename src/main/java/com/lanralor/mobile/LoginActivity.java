/*
 * Runs the sign-in screen. It takes a username and password, or imports both from a scanned QR
 * config, and passes them to a ValidateTask whose answer comes back through onValidated. A
 * validated user then goes to PIN setup, to the welcome screen on first run, or to the home
 * screen, unless version limits force a logout or offer an upgrade. Dialogs are registered once by
 * numeric id in initDialogs and shown through DialogHelper, and DialogCallbacks routes button
 * presses back by the same ids. Storage, battery and connectivity receivers are registered in
 * onResume and removed in onPause; the battery and connectivity receivers can schedule uploads.
 */
package com.lanralor.mobile;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.fragment.AlertDialogFragment;
import com.lanralor.mobile.fragment.EmptyDialogResponseListener;
import com.lanralor.mobile.fragment.ProgressDialogFragment;
import com.lanralor.mobile.fragment.TextInputDialogFragment;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.res.R;
import com.lanralor.mobile.service.ScheduledUploadService;
import com.lanralor.mobile.service.UploadScheduler;
import com.lanralor.mobile.util.AppInitializer;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.DialogHelper;
import com.lanralor.mobile.view.PinEntryActivity;

import app.workorders.sync.ValidateTask;
import app.workorders.sync.ValidationListener;

import java.io.File;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class LoginActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks,
	ValidationListener {

	/**
	 * Registered with LocalBroadcastManager only while resumed. Each "CHECK_VALIDATION" broadcast
	 * reloads the fields from the stored user.
	 */
	private BroadcastReceiver loginCheckReceiver;
	private BroadcastReceiver sdCardReceiver;

	/**
	 * Used only in a log line in onValidated. It is re-read from preferences in onCreate and on
	 * every onResume, and "Work Order" is the fallback.
	 */
	private String workOrderLabel = "Work Order";

	private EditText usernameField;
	private EditText passwordField;
	private SwitchCompat pinSwitch;

	private DialogHelper dialogManager;
	private DialogCallbacks dialogCallbacks;

	/**
	 * Both launchers are registered in onCreate because the Activity Result API requires
	 * registration before the activity is started, not at the moment the switch flips.
	 */
	private ActivityResultLauncher<Intent> pinSetLauncher;
	private ActivityResultLauncher<Intent> pinClearLauncher;
	private TextView serverUrlView;
	private ImageButton qrButton;
	private SharedPreferences prefs;

	private BroadcastReceiver batteryReceiver;

	/**
	 * The last charging state seen. Because it starts at false, the first broadcast that reports
	 * charging counts as a change.
	 */
	private boolean onCharger = false;

	private ConnectivityManager connectivityManager;

	private ConnectivityReceiver connectivityReceiver;

	/**
	 * Holds the requested orientation from before startValidation pinned it. onValidated restores
	 * it on the success path.
	 */
	private int savedOrientation;

	/**
	 * Routes dialog responses by the ids used in initDialogs and showDialog: 8 is the nickname
	 * prompt, 5 exit, 10 storage, 4 logout, and 3 and 12 upgrade.
	 */
	private class DialogCallbacks extends EmptyDialogResponseListener {

		@SuppressLint("CommitPrefEdits")
		@Override
		public void onTextConfirmed(int id, String response) {
			// device nickname prompt
			if (8 == id) {
				// The nickname dialog is not cancelable, and empty input reopens it, so the prompt
				// repeats until a value is entered.
				if (TextUtils.isEmpty(response)) {
					Toast.makeText(LoginActivity.this, "Please enter a value", Toast.LENGTH_SHORT).show();
					dialogManager.showDialog(8);
				} else {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit();
					// Every non-word character is stripped before saving, so "Van #3" is stored as
					// "Van3".
					editor.putString("device_nickname", response.replaceAll("\\W", ""));
					commitWithRetry(editor);
					// Clearing the flag lets onResume prompt again if the stored nickname ever
					// becomes empty.
					nicknamePrompted = false;
				}
			}
		}

		@Override
		public void onClearClicked(int id) {
			// "Stop All and Exit" on the exit dialog
			if (5 == id) {
				// This path also stops the upload service. The id 5 branch in onItemDismissed
				// calls goToHome(false), which leaves the service running.
				goToHome(true);
			}
		}

		@Override
		public void onNegativeClicked(int id) {
			// "Exit" on the missing storage dialog
			if (10 == id) {
				goToHome(true);
			}
		}

		@Override
		public void onItemDismissed(int id) {
			// Each id maps to an exit action. 4 clears the session, 10 opens storage settings, 3
			// and 12 open the store listing, and 5 leaves without stopping uploads.
			switch (id) {
			case 4:
				clearSessionAndReload();
				break;
			case 10:
				startActivity(new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS));
				break;
			case 3:
			case 12:
				openPlayStore();
				break;
			case 5:
				goToHome(false);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Create UI elements
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Add the right initializers */
		AppInitializer.init();

		setContentView(R.layout.login);
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		getWindow().setStatusBarColor(getResources().getColor(R.color.primary_blue));

		// Installs a 1 MiB (1,048,576 byte) HTTP response cache under the cache directory. It is
		// looked up by reflection, and any failure is only logged so startup continues.
		try {
			File httpCacheDir = new File(getCacheDir(), "http");
			long httpCacheSize = 1 * 1024 * 1024; // 1 MiB
			Class.forName("android.net.http.HttpResponseCache")
				.getMethod("install", File.class, long.class)
				.invoke(null, httpCacheDir, httpCacheSize);
		} catch (Exception e) {
			Log.e("LoginActivity", String.valueOf(e.getMessage()), e);
		}

		// An already validated user goes straight to home without a refresh. finish() does not
		// return, so the setup below still runs.
		if (isUserLoggedIn()) {
			// if user is logged in, jump to home screen
			Intent intent = new Intent(this, HomeActivity.class);
			intent.putExtra("doRefresh", false);
			startActivity(intent);
			finish();
		}

		pinSetLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {

					@Override
					public void onActivityResult(ActivityResult result) {
						int resultCode = result.getResultCode();
						// On cancel, the switch is reset to match whether a PIN is stored. This
						// re-sync does not relaunch the PIN screen, because onPinSwitchChanged
						// only launches it when the switch disagrees with the stored PIN.
						if (resultCode == Activity.RESULT_CANCELED) {
							pinSwitch.setChecked(
									!TextUtils.isEmpty(
											UserInfo.getInstance(getApplicationContext()).getPin())
							);
						} else if (resultCode == Activity.RESULT_OK){
							// The "firstRun" preference defaults to true, so a missing flag routes
							// to the welcome screen.
							UserInfo user = UserInfo.getInstance(getApplicationContext());
							if (user != null && user.isValidated()) {
								// if user is logged in, jump to the intro on the first run, else to the home screen
								Intent intent = new Intent(getApplicationContext(),
										prefs.getBoolean("firstRun", true) ? WelcomeActivity.class : HomeActivity.class);
								intent.putExtra("doRefresh", false);
								startActivity(intent);
								finish();
							}
						}
					}

				});

		pinClearLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {

					@Override
					public void onActivityResult(ActivityResult result) {
						int resultCode = result.getResultCode();
						// The PIN is cleared only on RESULT_OK. The switch is re-synced to the
						// stored PIN on every result.
						if (resultCode == Activity.RESULT_OK) {
							UserInfo user = UserInfo.getInstance(getApplicationContext());
							user.setPin(null);
							UserInfo.updateUser(getApplicationContext(), user);
						}
						pinSwitch.setChecked(
								!TextUtils.isEmpty(
										UserInfo.getInstance(
												getApplicationContext()).getPin()));
					}

				});

		dialogCallbacks = new DialogCallbacks();
		// Created before initDialogs, which registers into it, and before any receiver or onResume
		// can call showDialog.
		dialogManager = new DialogHelper(getSupportFragmentManager(), savedInstanceState, dialogCallbacks);
		initDialogs();

		sdCardReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(android.content.Intent.ACTION_MEDIA_UNMOUNTED)) {
					DbLogger.logInfo("LoginActivity", "SD Card Unmounted, exiting application.");
					// The unmount broadcast shows the storage dialog, whose "Exit" choice calls
					// goToHome(true).
					_showDialog(10);
				}
				else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
					DialogFragment sdCardDialog
						= dialogManager.getDialog(10);
					// Only a dialog that exists and is visible is dismissed; a null or hidden
					// dialog is left alone.
					if (sdCardDialog != null
						 && sdCardDialog.isVisible()) {

						sdCardDialog.dismiss();
					}
				}
			}
		};

		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if (!intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
					return;

				// A missing extra gives -1, which counts as not charging. Both the charging and
				// full states count as on charger.
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
				isCharging =  isCharging ||
						(status == BatteryManager.BATTERY_STATUS_FULL);

				boolean wasCharging = onCharger;
				onCharger = isCharging;

				// With "charger_only" set, an upload is scheduled only on the change from not
				// charging to charging. For example false→true schedules one, while true→true does
				// nothing.
				if (prefs.getBoolean("charger_only", false)) {
					if (onCharger && !wasCharging) {
						UploadScheduler.getInstance(context).schedule();
					}
				}
			}
		};

		connectivityReceiver = new ConnectivityReceiver();

		connectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// The final argument makes the defaults from this XML get reapplied on every launch.
		PreferenceManager.setDefaultValues(this, R.xml.preferences_first, true);
		TextView versionView = (TextView) findViewById(R.id.version);
		serverUrlView = (TextView) findViewById(R.id.lblServer);
		// This bitmask test is nonzero only in debuggable builds, which show the server URL and
		// version labels.
		if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
			serverUrlView.setVisibility(View.VISIBLE);
			versionView.setVisibility(View.VISIBLE);
		}

		workOrderLabel = prefs.getString(LanralorConfig.ConfigKey.wo_label.toString(), "Work Order");

		Button validateButton = (Button) findViewById(R.id.btnValidate);
		validateButton.setOnClickListener(view -> onValidateClicked(view));

		Button lookupDirectButton = (Button) findViewById(R.id.btnLookupDirect);
		lookupDirectButton.setOnClickListener(view -> openLookupWebPage(view));

		qrButton = (ImageButton) findViewById(R.id.bCameraQR);
		qrButton.setOnClickListener(view -> onQrClicked(view));

		usernameField = (EditText) findViewById(R.id.tUserName);
		passwordField = (EditText) findViewById(R.id.tPassword);

		PackageInfo pInfo;
		try {
			pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			versionView.setText(pInfo.versionName);
			// If the package lookup fails, this stays 0, and every version comparison in
			// onValidated is then made against 0.
			appVersionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			DbLogger.logError("LoginActivity", "Could not retrieve app version from PackageInfo.");
			versionView.setVisibility(View.INVISIBLE);
		}

		pinSwitch = (SwitchCompat) findViewById(R.id.use_pin_switch);
		pinSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onPinSwitchChanged(buttonView, isChecked));

		loginCheckReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loadSavedCredentials();
			}
		};
	}

	/**
	 * An unresolvable Play services error shows dialog 9. A resolvable one shows Google's own
	 * dialog, and dismissing it exits the app.
	 */
	private void checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		Context applicationContext = getApplicationContext();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(applicationContext);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				Dialog dlg = apiAvailability.getErrorDialog(this, resultCode, 0, dialog -> onPlayServicesDismissed(dialog));
				dlg.show();
			} else {
				dialogManager.showDialog(9);
			}
		}
	}

	/**
	 * Tries commit() up to five times (count 0 through 4) with no pause between tries. Each
	 * failure is logged, and the caller is not told if all five fail.
	 */
	private void commitWithRetry(SharedPreferences.Editor e) {
		int count = 0;
		while (count <= 4) {
			if (e.commit()) {
				break;
			}
			count++;
			DbLogger.logWarning("LoginActivity", "LoginActivity: commit() failure");
		}
	}

	private void onPlayServicesDismissed(DialogInterface dialog) {
		goToHome(true);
	}

	/**
	 * Dialogs 1 and 2 are not registered here; startValidation and onValidated build them on
	 * demand through setDialog.
	 */
	private void initDialogs() {
		DialogFragment dialog = TextInputDialogFragment
			.newInstance(8,
				getString(R.string.label_device_nickname),
				"Save",
				null,
				dialogCallbacks);
		// Not cancelable, so the nickname can be left only through the save path in
		// onTextConfirmed.
		dialog.setCancelable(false);
		dialogManager.registerDialog(dialog);

		dialog = AlertDialogFragment.newMessageDialog(
				9,
				"Please make sure your device is compatible with the \n" +
					"Google Play store and that the latest version is installed.",
				"Play Services Error",
				dialogCallbacks);
		dialogManager.registerDialog(dialog);

		// A confirm dialog whose OK text is replaced. Its OK press reaches onClearClicked and
		// stops uploads on exit.
		dialog = AlertDialogFragment.newConfirmDialog(5, 
			"Exit application?", null, "Yes", "No", dialogCallbacks);
		((AlertDialogFragment)dialog).setOkText(
			"Stop All and Exit");
		dialogManager.registerDialog(dialog);

		dialog = AlertDialogFragment.newConfirmDialog(4,
			"Logout?", null, "Yes", "No", dialogCallbacks);
		dialogManager.registerDialog(dialog);

		dialog = AlertDialogFragment.newMessageDialog(
			7,
			"Your user ID is invalid.\nPlease try logging in again.",
			"User ID Error",
			dialogCallbacks);
		dialogManager.registerDialog(dialog);

		dialog = AlertDialogFragment.newConfirmDialog(3, 
			"Before upgrading you should be sure to complete any pending uploads " + 
			"so that no data is lost during the upgrade process.",
			null, "Upgrade Now", "Upgrade Later", dialogCallbacks);
		dialogManager.registerDialog(dialog);

		dialog = AlertDialogFragment.newConfirmDialog(10,
			"Unable to access storage. If this device uses an SD card, please make " +
			"sure one is installed.\nIf the device is plugged in to a computer, unplug it " + 
			"to restore storage access.", 
			"No Storage", "Configure Storage", "Exit", dialogCallbacks);
		dialogManager.registerDialog(dialog);
	}

	private void _showDialog(int id) {
		dialogManager.showDialog(id);
	}

	/**
	 * Stores only a successful, non-null token. apply() writes in the background without a result.
	 */
	private void saveFcmToken(Task<String> token) {
		if (token.isSuccessful() && null != token.getResult()) {
			String refreshedToken = String.valueOf(token.getResult());
			prefs.edit().putString("gcm_regid", refreshedToken).apply();
		}
	}

	/**
	 * The installation ID task only decides whether an FCM token is requested. Validation starts
	 * whether or not that task succeeded, with offline validation allowed, and the result comes
	 * back to onValidated because this activity is the listener.
	 */
	private void loginWithCredentials(Task<String> token) {
		if (token.isSuccessful() && null != token.getResult()) {
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(FCMToken -> saveFcmToken(FCMToken));
		}
		ValidateTask validateTask = new ValidateTask(this, this);
		validateTask.setOfflineAllowed(true);
		validateTask.execute(usernameField.getText().toString(),
			passwordField.getText().toString());
	}

	private void startValidation() {
		hideKeyboard();

		// Pins the orientation to the current configuration while validation runs.
		savedOrientation = getRequestedOrientation();
		setRequestedOrientation(getResources()
				.getConfiguration().orientation);

		String username = usernameField.getText().toString();
		// When the field is empty, the stored email is shown in the progress text; the field text
		// is still what gets validated.
		if (username.isEmpty()) {
			username = UserInfo.getInstance(getApplicationContext())
				.email;
		}
		DialogFragment dialog = ProgressDialogFragment
			.newInstance(
				1,
				"Validating " + username + "...",
				null,
				true);
		dialogManager.setDialog(dialog).showRequestedDialog();

		// Validation itself starts only when the installation ID request completes.
		FirebaseInstallations.getInstance().getId()
				.addOnCompleteListener(token -> loginWithCredentials(token));
	}

	/**
	 * Set to a generic or save-failure message in onValidated. onPrepareDialog reads it for dialog
	 * 2.
	 */
	private String validationError = "";

	private void onValidateClicked(View v) {
		startValidation();
	}

	private void openLookupWebPage(View view) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		try {
			// A missing browser is caught and reported with a toast instead of crashing.
			i.setData(Uri.parse("https://direct.fieldly.example/v2/lookup"));
			startActivity(i);
		} catch (ActivityNotFoundException anf) {
			Toast.makeText(getApplicationContext(), "Can't open webpage.", Toast.LENGTH_SHORT).show();
        }
	}

	private void onQrClicked(View view) {
		startQrScan();
	}

	/**
	 * Checking the switch launches PIN setup only for a validated user with no PIN. Unchecking it
	 * launches PIN clearing only when a PIN exists. Otherwise nothing happens, which is what keeps
	 * programmatic re-syncs quiet.
	 */
	private void onPinSwitchChanged(CompoundButton buttonView, boolean isChecked) {
		Intent intent;
		if (isChecked) {
			UserInfo user = UserInfo.getInstance(getApplicationContext());
			if (user.isValidated() && TextUtils.isEmpty(user.getPin())) {
				intent = new Intent(getApplicationContext(), PinEntryActivity.class)
						.setAction("ACTION_SET_PIN");
				try {
					pinSetLauncher.launch(intent);
				} catch (ActivityNotFoundException anf) {
					DbLogger.logError("LoginActivity", "Cannot launch PinEntry Activity.");
				}
			}
		} else {
			if (!TextUtils.isEmpty(UserInfo.getInstance(getApplicationContext()).getPin())) {
				intent = new Intent(getApplicationContext(), PinEntryActivity.class)
						.setAction("ACTION_CLEAR_PIN");
				try {
					pinClearLauncher.launch(intent);
				} catch (ActivityNotFoundException anf) {
					DbLogger.logError("LoginActivity", "Cannot launch PinEntry Activity.");
				}
			}
		}
	}

	/**
	 * Logs out, resets session data, reloads config and then refreshes the fields, so the screen
	 * shows the signed-out state.
	 */
	private void clearSessionAndReload() {
		UserInfo.logoutManual(getApplicationContext());
		LanralorConfig.resetSessionData(getApplicationContext());
		LanralorConfig.loadConfig(getApplicationContext(), true);
		loadSavedCredentials();
	}

	/**
	 * The scan result arrives in onActivityResult under the scanner's request code.
	 */
	private void startQrScan() {
		try {
			IntentIntegrator scanner = new IntentIntegrator(this);
			scanner.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
			scanner.initiateScan();
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "QR Code Scanner could not be started.", Toast.LENGTH_SHORT).show();
		} catch (IllegalArgumentException ie) {
			Log.e("LoginActivity", String.valueOf(ie.getMessage()), ie);
		}
	}

	private void openPlayStore() {
		String packageStr = "market://search?q=pname:" + getPackageName();
		startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(packageStr)));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("LoginActivity", "onActivityResult requestCode: " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);

		// Other request codes, cancelled scans and failed scans are ignored.
		if (requestCode != IntentIntegrator.REQUEST_CODE || resultCode != RESULT_OK)
			return;

		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

		// The scanned contents are imported as a JSON config. The session is then reset, and the
		// user is reloaded from preferences before the fields are filled.
		String json = result.getContents();
		LanralorConfig.importConfigJson(getApplicationContext(), json);
		UserInfo user = UserInfo.getInstance(getApplicationContext());

		LanralorConfig.resetSessionData(getApplicationContext());
		user.loadUserFromPreferences(getApplicationContext(), true);
		setResult(1);
		user = UserInfo.getInstance(getApplicationContext());

		usernameField.setText(user.email);
		passwordField.setText(user.password);
		serverUrlView.setText(prefs.getString(
			LanralorConfig.ConfigKey.web_api_base_url.toString(),
			"No Server URL"));
		// A successful import starts validation immediately, without a button press.
		startValidation();
	}

	/**
	 * Does nothing when the broadcast reports no connectivity, or when "wifi_only" is off. With
	 * "wifi_only" set, it schedules an upload only while Wi-Fi reports CONNECTED.
	 */
	private class ConnectivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean noConnectivity =
					intent.getBooleanExtra(
							ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			if (noConnectivity)
				return;

			boolean requireWifi =
					prefs.getBoolean("wifi_only", false);

			if (requireWifi) {
				NetworkInfo info =
						connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (null != info)  {
					NetworkInfo.State networkState = info.getState();
					if (networkState == NetworkInfo.State.CONNECTED) {
						UploadScheduler.getInstance(context).schedule();
					}
				}
			}
		}
	}

	/**
	 * Fills the fields from the stored user. A logged-in user gets the saved password with both
	 * fields locked and the QR button hidden. Otherwise the password is blanked and both fields
	 * are editable.
	 */
	private void loadSavedCredentials() {
		String email = UserInfo.getInstance(getApplicationContext()).email;
		usernameField.setText(email);
		String serverUrl = prefs.getString(
				LanralorConfig.ConfigKey.web_api_base_url.toString(), "No Server URL");
		serverUrlView.setText(serverUrl);

		String password = UserInfo.getInstance(getApplicationContext()).password;

		if (isUserLoggedIn()) {
			passwordField.setText(password);
			qrButton.setVisibility(View.GONE);
			passwordField.setEnabled(false);
			usernameField.setEnabled(false);
		} else {
			qrButton.setVisibility(View.VISIBLE);
			passwordField.setEnabled(true);
			passwordField.setText("");
			usernameField.setEnabled(true);
		}
	}

	/**
	 * Set from the "logout" intent extra in onResume, defaulting to true. When true, Back shows
	 * the exit dialog instead of leaving.
	 */
	private Boolean logoutOnBack = true;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The camera key is always consumed.
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK && logoutOnBack) {
			if (!isFinishing()) {
				dialogManager.showDialog(5);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key is swallowed only while both fields are locked, which
			// loadSavedCredentials does for a logged-in user.
			if (!usernameField.isEnabled() && !passwordField.isEnabled()) {
				return true;
			}
		}

		/* Let the superclass handle all other keys */
		return super.onKeyDown(keyCode, event);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
	}

	@Override
	public void onValidated(UserInfo user, String errorMessage) {
		validationError = "Unknown validation error";

		DbLogger.logDebug("LoginActivity", "Validate response received.");

		dialogManager.dismissPrevDialog();

		if ((user == null) || (!user.isValidated())) {
			if (null == errorMessage) {
				errorMessage = "Unknown validation error.";
			}

			if (!isFinishing()) {
				// isFinishing() is checked so that no dialog is shown on an activity that is
				// already closing.
				dialogManager.setDialog(AlertDialogFragment.newMessageDialog(
						2,
						errorMessage,
						"Validation Failed",
						dialogCallbacks))
					.showRequestedDialog();
			}

			DbLogger.logNotice("LoginActivity", "Login failed: " + errorMessage);
			qrButton.setVisibility(View.VISIBLE);
			passwordField.setText("");
		} else {
			// The success path acts only if the stored singleton is also validated, not just the
			// user passed in.
			if (UserInfo.getInstance(getApplicationContext()).isValidated()) {
				DbLogger.logInfo("LoginActivity", "Login successful, user: " +
						user.email);
				SharedPreferences.Editor editor =
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				SharedPreferences preferences =
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

				editor.putString("created_by", user.entity);
				editor.putString("created_by_subuser", user.email);

				// Marks work orders as stale so the next screen reloads them.
				editor.putBoolean("WORKORDERS_DIRTY", true);

				boolean saveCredentialsFailed = true;
				int numAttempts = 0;
				// The same five-try commit as commitWithRetry. If every try fails, the user is
				// logged out with a message.
				while (numAttempts <= 4) {
					if (editor.commit()) {
						saveCredentialsFailed = false;
						break;
					} else {
						numAttempts++;
						DbLogger.logWarning("LoginActivity", "Login: failed to save user credentials");
					}
				}
				if (saveCredentialsFailed) {
					validationError = "Failed to save user ID. Please try again.";
					dialogManager.showDialog(2);
					UserInfo.logoutWithMessage(getApplicationContext(), "username save failed");
				}

				// For example, a required version of 42 with appVersionCode 41 logs out, opens the
				// store and returns before any navigation. If the version lookup failed (code 0),
				// any positive minimum triggers this.
				if (user.requiredMinimumVersion > appVersionCode) {
					UserInfo.logoutWithMessage(getApplicationContext(), "upgrade required");
					loadSavedCredentials();
					Toast.makeText(this,
							"Please install the newest version of Fieldly.",
							Toast.LENGTH_LONG).show();
					String packageStr = "market://search?q=pname:" + this.getPackageName();
					Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(packageStr));
					startActivity(intent);
					return;

				} else if (user.suggestedMinimumVersion > appVersionCode) {
					// A suggested-only upgrade shows dialog 3 and returns, so the user stays on
					// this screen.
					if (!isFinishing()) {
						loadSavedCredentials();
						dialogManager.showDialog(3);
					}
					return;
	            } else {
	                // upgrade is not necessary, so check for a forced work order refresh
	                long lastRefreshMillis = user.getLastWoRefreshTime(preferences);
					// Integer division truncates, so 119,999 ms becomes 119 s and then 1 minute.
					long elapsedMs = System.currentTimeMillis() - lastRefreshMillis;
					long elapsedSeconds = elapsedMs / 1000;
					long elapsedMinutes = elapsedSeconds / 60;

					// An interval of 0 disables the check. With 60, a last refresh 90 minutes ago,
					// or one never recorded (0), takes the refresh branch.
					int refreshInterval = preferences.getInt(
							LanralorConfig.ConfigKey.force_work_order_refresh_minutes.toString(), 0);

					// elapsedMinutes will initially be much bigger than refreshInterval, which is okay
					if (refreshInterval > 0 &&
	                    (lastRefreshMillis == 0 || elapsedMinutes > refreshInterval))
	                {
	                    DbLogger.logDebug("LoginActivity", workOrderLabel + " refresh required, minutesSinceRefresh: " + elapsedMinutes);
						loadSavedCredentials();
					}
				}
			}

			loadSavedCredentials();
			// Releases the orientation pinned in startValidation.
			setRequestedOrientation(savedOrientation);

			if (user.isValidated()) {
				// With the PIN switch on, PIN setup runs first, and pinSetLauncher's callback does
				// the navigation.
				if (pinSwitch.isChecked()) {
					Intent intent = new Intent(getApplicationContext(), PinEntryActivity.class)
							.setAction("ACTION_SET_PIN");
					try {
						pinSetLauncher.launch(intent);
					} catch (ActivityNotFoundException anf) {
						DbLogger.logError("LoginActivity", "Cannot launch PinEntry Activity.");
					}
				} else {
					boolean firstRun = prefs.getBoolean("firstRun", true);
					if (firstRun) {
						Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
						startActivity(welcomeIntent);
						finish();
					} else {
						Intent homeIntent = new Intent(this, HomeActivity.class);
						// Unlike the onCreate shortcut, a fresh login asks home to refresh.
						homeIntent.putExtra("doRefresh", true);
						startActivity(homeIntent);
						finish();
					}
				}
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		Log.d("FieldlyLogin", intent.toString());
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		String username;
		switch (id) {
		case 1:
			username = usernameField.getText().toString();
			if (TextUtils.isEmpty(username)) {
				username = UserInfo.getInstance(getApplicationContext()).email;
			}
			((ProgressDialog) dialog).setMessage("Validating " + username);
			break;
		case 2:
			((AlertDialog) dialog).setMessage(
					validationError);
			break;
		default:
			break;
		}
	}

	/**
	 * Ensures onResume shows the nickname prompt at most once until a nickname is saved.
	 */
	private boolean nicknamePrompted = false;

	/**
	 * Registers receivers, which onPause must unregister. It also requests storage permission on
	 * older APIs, checks Play services, may prompt for a nickname, refreshes fields and the PIN
	 * switch, handles intent extras, and always schedules an upload.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (UserInfo.getInstance(getApplicationContext()).isValidated()) {
			UserInfo.ensureSessionActive(this);
		}

		// Lets DialogHelper show any dialogs that were queued while the activity was not resumed.
		dialogManager.processQueues();
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
			loginCheckReceiver,
			new IntentFilter("CHECK_VALIDATION"));

		IntentFilter ifilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
		ifilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media broadcasts carry a file URI, so the filter needs the "file" scheme to match them.
		ifilter.addDataScheme("file");
		registerReceiver(sdCardReceiver, ifilter);

		registerReceiver(batteryReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		registerReceiver(connectivityReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

		// From API 29 onward the storage permission is not requested. Request code 1 is the one
		// onPermissionsDenied checks.
		if (Build.VERSION.SDK_INT < 29 &&
			!EasyPermissions.hasPermissions(this, WRITE_EXTERNAL_STORAGE))
		{
			EasyPermissions.requestPermissions(this,
				getString(R.string.storage_permission_rationale),
				1,
				WRITE_EXTERNAL_STORAGE);
		}

		checkPlayServices();

		// The prompt shows only when no nickname is stored, the "device_use_nickname" setting is
		// on (default true), and it has not been shown since the last save.
		if (TextUtils.isEmpty(prefs.getString("device_nickname", null))
				&& prefs.getBoolean(
			LanralorConfig.ConfigKey.device_use_nickname.toString(), true)
				&& !nicknamePrompted)
		{
			dialogManager.showDialog(8);
			nicknamePrompted = true;
		}

		// prefs is reloaded here so values changed while paused are picked up.
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		workOrderLabel = prefs.getString(LanralorConfig.ConfigKey.wo_label.toString(), "Work Order");
		loadSavedCredentials();
		pinSwitch.setChecked(
				!TextUtils.isEmpty(
						UserInfo.getInstance(getApplicationContext()).getPin()));

		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			logoutOnBack = extras.getBoolean("logout", true);
			if (extras.getBoolean("error", false)) {
				Log.d("FieldlyLogin", "INTENT_ERROR true");
				// handleErrorIntent removes the "error" extra, so later resumes do not repeat it.
				handleErrorIntent();
			}
		}

		triggerUpload();
	}

	private boolean isUserLoggedIn() {
		UserInfo info = UserInfo
			.getInstance(getApplicationContext());
		// True only when the instance is non-null and validated.
		return !((null == info) || !info.isValidated());
	}

	private void triggerUpload() {
		UploadScheduler.getInstance(this)
			.schedule();
	}

	private boolean storagePermissionRationale = false;

	private int appVersionCode = 0;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// EasyPermissions receives the result and calls onPermissionsGranted or
		// onPermissionsDenied.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		EasyPermissions.onRequestPermissionsResult(
			requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		if (requestCode == 1)
		{
			// Only a permanent denial opens the app settings dialog; an ordinary denial is asked
			// again on the next resume.
			storagePermissionRationale = EasyPermissions.permissionPermanentlyDenied(this,
				WRITE_EXTERNAL_STORAGE);

			if (storagePermissionRationale) {
				new AppSettingsDialog.Builder(this)
					.setRationale(R.string.storage_permission_rationale)
					.build()
					.show();
			}
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		//  nothing right now
	}

	@Override
	public void onPause() {
		// Unregisters every receiver that onResume registered.
		UserInfo.cancelTimeout();

		LocalBroadcastManager.getInstance(getApplicationContext())
			.unregisterReceiver(loginCheckReceiver);

		unregisterReceiver(batteryReceiver);
		unregisterReceiver(connectivityReceiver);

		// Unregistering the storage receiver can throw if it is not registered; that case is
		// logged and otherwise ignored.
		try {
			unregisterReceiver(sdCardReceiver);
		}
		catch (IllegalArgumentException e) {
			DbLogger.logDebug("LoginActivity", "Failed to forget sdInfoReceiver: " + e.getMessage());
		}

		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		// DialogHelper's state is saved and restored alongside the activity's own state.
		dialogManager.saveState(state);
		super.onSaveInstanceState(state);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		dialogManager.restoreState(state);
		super.onRestoreInstanceState(state);
	}

	/**
	 * Starts the launcher home screen as a new task and finishes this activity. When stopUpload is
	 * true, it also stops the upload service.
	 */
	private void goToHome(boolean stopUpload) {
		// remove login activity from stack
		Intent i = new Intent("android.intent.action.MAIN");
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);

		if (stopUpload) {
			stopService(new Intent(getApplicationContext(), ScheduledUploadService.class));
		}
		finish();
	}

	private void handleErrorIntent() {
		// Shows the invalid user ID dialog and signs out, then drops the "error" extra so the
		// handling runs only once per intent.
		dialogManager.showDialog(7);
		clearSessionAndReload();
		getIntent().removeExtra("error");
	}
}
