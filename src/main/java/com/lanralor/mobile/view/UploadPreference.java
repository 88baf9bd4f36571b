/*
 * Shows a preference row with a switch that turns uploads on or off, stored in the default shared
 * preferences. Each time the row is bound, the switch is shown only if pausing is allowed (default
 * true). It then starts from the stored upload flag (default true) and writes every toggle back.
 * Turning uploads on also asks the upload scheduler to schedule work.
 */
package com.lanralor.mobile.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.service.UploadScheduler;

/**
 * Preference view that is used to toggle the Upload service enabling button.
 */
public class UploadPreference extends Preference
{
	/**
	 * Kept from the constructor so that binding and the toggle handler can reach resources,
	 * preferences and the scheduler.
	 */
	private Context context;

	/**
	 * Preference view constructor.
	 * @param context The parent context.
	 * @param attrs The set of attributes used to initialize the view.
	 */
	public UploadPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		setLayoutResource(LayoutIds.uploadPreference);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);

		androidx.appcompat.widget.SwitchCompat wifiSwitch = (androidx.appcompat.widget.SwitchCompat) holder.itemView
				.findViewById(ViewIds.uploadSwitch);

		// This converts 10 dp to pixels for the screen density. For example, at density 2.0 it
		// gives 20 px, and the int cast truncates any fraction.
		wifiSwitch.setSwitchPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.context.getResources().getDisplayMetrics()));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean allowPause = prefs.getBoolean(LanralorConfig.ConfigKey.allow_user_upload_service_pause.toString(), true);
		if (allowPause)
		{
			wifiSwitch.setVisibility(View.VISIBLE);
			wifiSwitch.setChecked(prefs.getBoolean(LanralorConfig.ConfigKey.upload_enabled.toString(), true));
			// The listener is attached after setChecked, so restoring the stored state is not
			// handled by this listener as a user toggle.
			wifiSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
													setUploadEnabled(prefs, buttonView, isChecked)
			);
		}
		else
			wifiSwitch.setVisibility(View.GONE);
	}

	private void setUploadEnabled(SharedPreferences prefs, CompoundButton buttonView, boolean isChecked)
	{
		// Turning the switch off only stores false. No scheduler call is made.
		prefs.edit().putBoolean(LanralorConfig.ConfigKey.upload_enabled.toString(), isChecked).apply();
		if (isChecked)
			UploadScheduler.getInstance(this.context).schedule();
	}
}
