package com.lanralor.mobile.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.LoginActivity;
import com.lanralor.mobile.fragment.AlertDialogFragment;
import com.lanralor.mobile.fragment.EmptyDialogResponseListener;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.StringIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.util.BooleanTask;
import com.lanralor.mobile.util.DialogHelper;
import com.lanralor.mobile.util.StringTask;

/**
 * Support for user authentication by PIN entry.
 */
public class PinEntryActivity extends AppCompatActivity {
	/**
	 * If this is true then the activity is requesting a PIN from the user so it can be checked for authentication.
	 * Otherwise, it is requesting that a PIN be set. In this case, the user is asked for a PIN confirmation to ensure that it was set correctly.
	 */
	private boolean checkMode = true;
	
	/**
	 * Number of wrong attempts.
	 */
	private int failedAttempts = 0;
	
	/**
	 * The previously specified PIN. If this is null, then the user is being prompted for a PIN. Otherwise, the user is being
	 * prompted to confirm.
	 */
	private String savedPin;
	
	/**
	 * The dialog controller which manages display of alerts.
	 */
	private DialogHelper dialogController;
	
	/**
	 * The listener to respond to PIN reset confirmation dialogs.
	 */
	private ForgotPinListener forgotPinListener = new ForgotPinListener();
	
	/**
	 * The entered PIN.
	 */
	private TextView pinDigit1;
	private TextView pinDigit2;
	private TextView pinDigit3;
	private TextView pinDigit4;
	
	/**
	 * Asynchronous task progress bar.
	 */
	private ProgressBar progressBar;
	
	/**
	 * Message displayed at the top of the window.
	 */
	private TextView statusText;
	
	/**
	 * Reference to cancel button so that it can be hidden if needed.
	 */
	private Button cancelButton;
	
	/**
	 * Reference to 'forgot PIN?' button so that it can be hidden if needed.
	 */
	private Button forgotPinButton;
	
	/**
	 * The session data.
	 */
	private UserInfo session;
	
	/**
	 * Receiver for responding to logging out.
	 */
	private BroadcastReceiver logoutReceiver;
	
	/**
	 * Returns PIN entered by the user.
	 * @return the 4 digits entered by the user
	 */
	private String enteredPin() {
		// An empty digit field shortens the result, so three filled fields give a 3-character
		// string.
		StringBuilder sb = new StringBuilder();
		sb.append(pinDigit1.getText()).append(pinDigit2.getText()).append(pinDigit3.getText()).append(pinDigit4.getText());
		return sb.toString();
	}
	
	/**
	 * Verify the user-entered PIN with the one stored in the session.
	 */
	private void verifyPin() {
		// Both the check and the stored value come from the session; an empty stored PIN skips the
		// check entirely.
		if (!TextUtils.isEmpty(session.getPin()))
		{
			AsyncTask<String, Void, Boolean> task = new BooleanTask(new BooleanTask.Listener()
			 {
				@Override
				public void onResult(boolean result)
				{
					if (result)
					{
						setResult(RESULT_OK);
						UserInfo.resetPinCheckTimer();
						UserInfo.ensureSessionActive(PinEntryActivity.this);
						finish();
					}
					else
					{
						// The remaining count is shown before onWrongAttempt() increments: at 0
						// failures it shows 3, and at 3 failures it shows 0 just before the fourth
						// failure logs out. The suffix is empty only when exactly 1 remains.
						statusText.setText(String.format(getResources().getString(StringIds.attemptsRemaining), (4 - failedAttempts - 1), (4 - failedAttempts - 1) == 1 ? "" : "s"));
						onWrongAttempt();
					}
					progressBar.setVisibility(View.GONE);
				}
			 });
			progressBar.setVisibility(View.VISIBLE);
			// The entered PIN and the stored value are passed to the task in that order; the
			// spinner is hidden again in the callback.
			task.execute(enteredPin(), session.getPin());
		}
		else
		{
			// Without a stored PIN there is nothing to check, so just close.
			finish();
		}
	}
	
	/**
	 * Set the user-entered PIN and persist it in the session.
	 */
	private void setPin() {
		final String pin = enteredPin();
		// A new PIN must be exactly four digits.
		if (!TextUtils.isEmpty(pin) && TextUtils.isDigitsOnly(pin) && pin.length() == 4) {
			// The first valid entry is held in savedPin, and the second entry must match it before
			// anything is stored.
			if (!TextUtils.isEmpty(savedPin)) {
				if (savedPin.equals(pin)) {
					// The user has confirmed the PIN so it is safe to store locally
					StringTask task = new StringTask(new StringTask.Callback()
					{
						@Override
						public void onResult(String result) {
							session.setPin(result);
							UserInfo.updateUser(getApplicationContext(), session);
							setResult(RESULT_OK);
							finish();
						}
					});
					
					task.execute(pin);
					// Cancel is hidden while the PIN is being stored, so the user cannot back out
					// halfway through.
					cancelButton.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
				} else {
					// Resetting to 0 before onWrongAttempt() leaves the count at 1, so in set mode
					// this only clears the fields and never reaches the logout limit.
					failedAttempts = 0;
					onWrongAttempt();
					Toast.makeText(this, getResources().getString(StringIds.pinMismatch), Toast.LENGTH_SHORT).show();
				}
			} else {
				savedPin = pin;
				failedAttempts = 0;
				onWrongAttempt();
				statusText.setText(StringIds.confirmPinPrompt);
			}
		} else {
			failedAttempts = 0;
			onWrongAttempt();
			Toast.makeText(this, getResources().getString(StringIds.invalidPin), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Show dialog to confirm PIN reset.
	 */
	private void showConfirmDialog() {
		dialogController.registerDialog(AlertDialogFragment.newConfirmDialog(0, 
				getResources().getString(StringIds.resetPinMessage),  
				getResources().getString(StringIds.resetPinTitle), 
				getResources().getString(StringIds.resetPinPositive), 
				getResources().getString(StringIds.resetPinNegative), forgotPinListener));
	}
	
	/**
	 * Logout, return to the login screen and close the activity.
	 * @param reason the reason for the logout.
	 */
	private void logout(String reason)
	{
		UserInfo.logoutWithMessage(getApplicationContext(), reason);
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		// Clears activities above the login screen, and the "logout" extra tells it why it was
		// opened.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("logout", true);
		setResult(RESULT_CANCELED);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Count an attempt and clear the field entries. In the case of too many attempts, log out.
	 */
	private void onWrongAttempt() {
		// Four failures in total trigger logout; the fields are still cleared afterwards.
		++failedAttempts;
		
		final int MAX_ATTEMPTS = 4;
		if (failedAttempts >= MAX_ATTEMPTS) {
			logout("too many incorrect PIN attempts");
		}
		pinDigit1.setText("");
		pinDigit2.setText("");
		pinDigit3.setText("");
		pinDigit4.setText("");
		
		pinDigit1.requestFocus();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			failedAttempts = savedInstanceState.getInt("failedAttempts");
		}
		
		setContentView(LayoutIds.activityPinEntry);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(ColorIds.colorPrimary)));
		getWindow().setStatusBarColor(getResources().getColor(ColorIds.colorPrimary));

		
		String action = getIntent().getAction();
		
		logoutReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Toast.makeText(context, getResources().getString(StringIds.loggedOutMessage), Toast.LENGTH_LONG).show();
				logout("see previous message");
			}
		};

		dialogController = new DialogHelper(getSupportFragmentManager(), savedInstanceState, forgotPinListener);
		// Registers dialog 0, which the Forgot PIN button shows.
		showConfirmDialog();

		statusText = (TextView) findViewById(ViewIds.statusText);
		
		// Forgot PIN
		forgotPinButton = (Button)findViewById(ViewIds.forgotPinButton);
		forgotPinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogController.showDialog(0);
			}
		});
		
		cancelButton = (Button)findViewById(ViewIds.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		session = UserInfo.getInstance(getApplicationContext());
		// With no action, the activity stays in check mode.
		if (!TextUtils.isEmpty(action)) {
			if ("ACTION_SET_PIN".equals(action)) {
				checkMode = false;
				forgotPinButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);
			} else if ("ACTION_CHECK_PIN".equals(action)) {
				checkMode = true;
				// A check is impossible without a stored PIN, so the user is logged out instead.
				if (TextUtils.isEmpty(session.getPin()))
				{
					logout("activity timeout");
				}
			} else if ("ACTION_CLEAR_PIN".equals(action)) {
				checkMode = true;
				cancelButton.setVisibility(View.VISIBLE);
				// In clear mode both buttons are shown, sized to their content so they fit side by
				// side.
				cancelButton.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
				forgotPinButton.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			}
		}
		
		pinDigit1 = (TextView)findViewById(ViewIds.pinDigit1);
		pinDigit2 = (TextView)findViewById(ViewIds.pinDigit2);
		pinDigit3 = (TextView)findViewById(ViewIds.pinDigit3);
		pinDigit4 = (TextView)findViewById(ViewIds.pinDigit4);
		progressBar = (ProgressBar)findViewById(ViewIds.progressBar);
		
		pinDigit1.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(s.toString())) {
					// Each filled digit moves focus to the next field, and clearing a digit moves
					// it back.
					pinDigit2.requestFocus();
				}
			}
		});
		
		pinDigit2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(s.toString())) {
					pinDigit3.requestFocus();
				} else {
					pinDigit1.requestFocus();
				}
			}
		});
		
		pinDigit3.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(s.toString())) {
					pinDigit4.requestFocus();
				} else {
					pinDigit2.requestFocus();
				}
			}
		});
		
		pinDigit4.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The fourth digit completes the entry, so it is checked or stored right away.
				if (!TextUtils.isEmpty(s.toString())) {
					pinDigit1.requestFocus();
					pinDigit4.requestFocus();
					
					// Allow for checking and setting the same PIN
					if (checkMode) {
						verifyPin();
					} else {
						setPin();
					}
				} else {
					pinDigit3.requestFocus();
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		// Back is swallowed so the prompt cannot be dismissed without Cancel or Forgot PIN.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Unhook the broadcast receiver
		if (logoutReceiver != null)
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(logoutReceiver);
		
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept so that recreating the prompt, on rotation for instance, does not restart the count.
		outState.putInt("failedAttempts", failedAttempts);
	}
	
	@Override
	protected void onResume() {
		UserInfo.cancelTimeout();
		// A session that is no longer validated cannot answer a PIN prompt, so it is ended here.
		if (!UserInfo.getInstance(getApplicationContext()).isValidated())
			logout("logged out at PIN check");
		else
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(logoutReceiver, new IntentFilter("ACTION_LOGGED_OUT"));
		
		if (checkMode)
			statusText.setText(StringIds.enterPinPrompt);
		else
			statusText.setText(StringIds.newPinPrompt);
		
		pinDigit1.requestFocus();
		
		super.onResume();
	}
	
	/**
	 * Listener for confirmation dialog response
	 */
	private class ForgotPinListener extends EmptyDialogResponseListener {
		@Override
		public void onItemDismissed(int which) {
			// Only a response of 0 resets the PIN, which it does by logging out.
			if (which == 0) {
				logout("forgot PIN");
			}
		}
	}
}
