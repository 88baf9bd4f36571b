/*
 * Collects the user's email or phone and a request through ContactFragment and sends them with
 * SupportRequestTask, showing a progress dialog through DialogHelper meanwhile. The activity is
 * passed to the task as its ErrorListener. In onError, a non-null message becomes a toast and the
 * screen stays open, while null closes it with RESULT_OK. DialogHelper is built in onCreate and
 * then receives the activity's save, restore and resume calls. Contact details are stored as the
 * preferred email and phone only when none were saved before.
 */
package com.lanralor.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.lanralor.customer.model.UserInfo;
import com.lanralor.mobile.fragment.ProgressDialogFragment;
import com.lanralor.mobile.geocoding.ErrorListener;
import com.lanralor.mobile.geocoding.SupportRequestTask;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.res.ColorIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.MenuIds;
import com.lanralor.mobile.res.ViewIds;
import com.lanralor.mobile.signin.ContactFragment;
import com.lanralor.mobile.util.DialogHelper;

class RequestSupportActivity : AppCompatActivity(), ErrorListener {
    /**
     * Id under which the sending dialog is registered; _showDialog acts only for this id.
     */
    private val sendingDialogId = 1
    private lateinit var dialogHelper: DialogHelper

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // dialogHelper is lateinit, so any hook that used it before this line would throw
        // UninitializedPropertyAccessException.
        dialogHelper = DialogHelper(getSupportFragmentManager(), savedInstanceState, null)
        dialogHelper.registerDialog(
            ProgressDialogFragment.newInstance(
                sendingDialogId,
                "Sending support request...",
                null,
                true
            )
        )
        // Assigns the lateinit prefs declared at the end of the class, which sendSupportRequest
        // depends on.
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        setContentView(LayoutIds.layoutRequestSupport)
        val actionBar: ActionBar? = getSupportActionBar()
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true)
        // If the color resource is missing, the exception is swallowed and the default bar and
        // status colors remain.
        try {
            val primaryColor: Int = getResources().getColor(ColorIds.colorPrimary)
            if (actionBar != null) actionBar.setBackgroundDrawable(ColorDrawable(primaryColor))
            getWindow().setStatusBarColor(primaryColor)
        } catch (e: Resources.NotFoundException) {
        }
        // The contact fragment is added only on a fresh start, so the one restored after
        // recreation isn't replaced and any text already typed isn't reset.
        if (savedInstanceState == null) getSupportFragmentManager().beginTransaction()
            .replace(ViewIds.contactContainer, ContactFragment.Companion.newInstance()).commit()
    }

    public override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val menuInflater: MenuInflater = getMenuInflater()
        menuInflater.inflate(MenuIds.menuRequestSupport, menu)
        return true
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = true
        when (item.getItemId()) {
            // Up navigation returns RESULT_CANCELED, while a sent request returns RESULT_OK from
            // onError, so the caller can tell the two apart.
            android.R.id.home -> {
                setResult(RESULT_CANCELED)
                finish()
            }
            ViewIds.sendRequestItem -> sendSupportRequest()
            else -> result = false
        }
        return result
    }

    protected override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        dialogHelper.restoreState(savedInstanceState)
    }

    protected override fun onResume() {
        super.onResume()
        dialogHelper.processQueues()
    }

    protected override fun onSaveInstanceState(outState: Bundle) {
        dialogHelper.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * A null message means the request went through and the screen closes; a non-null one is shown
     * as a toast and the screen stays open for another try.
     */
    public override fun onError(msg: String?) {
        dialogHelper.dismissPrevDialog()
        if (msg != null) Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show() else {
            setResult(RESULT_OK)
            finish()
        }
    }

    private fun sendSupportRequest() {
        val contactFragment: ContactFragment? =
            getSupportFragmentManager().findFragmentById(ViewIds.contactContainer) as ContactFragment?
        var userEmail: String? = if (contactFragment == null) null else contactFragment.getEmail()
        var userPhone: String? = if (contactFragment == null) null else contactFragment.getPhone()
        // Each value is trimmed before the emptiness check, so a blank entry counts as missing;
        // for example, a blank email with phone 555 passes.
        if (TextUtils.isEmpty(if (userEmail == null) null else userEmail.trim()) && TextUtils.isEmpty(
                if (userPhone == null) null else userPhone.trim()
            )
        ) Toast.makeText(
            getApplicationContext(),
            "Please enter at least one contact method.",
            Toast.LENGTH_LONG
        ).show() else {
            // Save contact preferences.
            val editor: SharedPreferences.Editor = prefs.edit()
            // Saved values are never overwritten. For example, with an email already saved and no
            // phone, only the phone is stored. Putting a null value removes the key, the same as
            // leaving it unset.
            if (TextUtils.isEmpty(prefs.getString("preferred_email", ""))) editor.putString(
                "preferred_email",
                userEmail
            )
            if (TextUtils.isEmpty(prefs.getString("preferred_phone", ""))) editor.putString(
                "preferred_phone",
                userPhone
            )
            editor.apply()

            // Done saving contact preferences.
            _showDialog(sendingDialogId)
            val applicationContext: Context = getApplicationContext()
            val supportEmail: String? =
                UserInfo.getInstance(getApplicationContext()).email
            // These config values are null when unset and are passed to the task as they are.
            val oemCode: String? = prefs.getString(LanralorConfig.ConfigKey.oem_code.toString(), null)
            val lanralorApiKey: String? = prefs.getString(LanralorConfig.ConfigKey.lanralor_api_key.toString(), null)
            val serviceUrl: String? = prefs.getString(LanralorConfig.ConfigKey.lanralor_support_url.toString(), null)
            val task = SupportRequestTask(
                applicationContext,
                this,
                supportEmail,
                userEmail, oemCode, lanralorApiKey, serviceUrl, false, userPhone
            )
            // The request text comes from the contact fragment, and null is passed when that
            // fragment isn't found.
            task.execute(if (contactFragment != null) contactFragment.getSupportRequest() else null)
        }
    }

    /**
     * Only sendingDialogId is shown; any other id is ignored.
     */
    private fun _showDialog(dialogId: Int) {
        when (dialogId) {
            sendingDialogId -> dialogHelper.showDialog(dialogId)
        }
    }

    private lateinit var prefs: SharedPreferences
}
