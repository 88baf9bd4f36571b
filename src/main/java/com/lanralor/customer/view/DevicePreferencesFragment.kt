/*
 * Shows the device settings screen from an XML resource and adjusts it with configuration flags
 * read from the default shared preferences. onCreatePreferences enables or removes entries,
 * attaches the nickname and contact input handlers, and may show a device defaults dialog. Once
 * that dialog closes, or right away if it is skipped, updatePhotoSizeOptions may query the camera,
 * asking for the CAMERA permission through EasyPermissions; a later grant retries the query.
 * bindPhotoSizeOptions then rebuilds the photo size list from a JSON record stored under
 * "photo_resolution_set". A nickname change sets preferencesChanged, which makes onPause run a
 * push registration validation.
 */
package com.lanralor.customer.view

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.text.InputType
import android.util.Size
import android.widget.EditText

import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import com.lanralor.customer.model.UserInfo
import com.lanralor.mobile.CameraActivity
import com.lanralor.mobile.model.LanralorConfig
import com.lanralor.mobile.res.StringIds
import com.lanralor.mobile.res.XmlIds
import com.lanralor.mobile.service.PushRegistrationManager
import com.lanralor.mobile.util.DbLogger

import pub.devrel.easypermissions.EasyPermissions

import java.util.Locale

import kotlin.math.floor

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DevicePreferencesFragment : PreferenceFragmentCompat(), EasyPermissions.PermissionCallbacks {
    /**
     * Compared in onPermissionsGranted, so only a grant for the camera request triggers a new
     * resolution query.
     */
    private val cameraPermissionRequestCode = 1
    /**
     * Set only by sanitizeDeviceNickname and cleared in onPause, so a validation runs at most once
     * per visit.
     */
    private var preferencesChanged = false
    /**
     * Parallel to resolutionValues: index i holds the label for the value at index i; both are
     * cleared and refilled together by bindPhotoSizeOptions.
     */
    private var resolutionLabels: MutableList<String> = mutableListOf()
    private var resolutionValues: MutableList<String> = mutableListOf()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(XmlIds.devicePreferences, rootKey)
        // update photo timestamp editable status
        var preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        var prefName: String
        var hide: Boolean
        var preference: Preference?
        prefName = LanralorConfig.ConfigKey.photo_timestamp_user_editable.toString()
        preference = findPreference("photo_timestamp")
        // The flag defaults to true, so the timestamp choice stays editable unless the
        // configuration turns it off.
        preferences.getBoolean(prefName, true)
            .let { (preference as ListPreference?)?.setEnabled(it) }
        preference = findPreference<ListPreference>("photo_size")
        prefName = LanralorConfig.ConfigKey.enable_photo_res_selection.toString()
        // The flag defaults to false, so the photo size entry is removed unless resolution
        // selection is switched on.
        hide = !preferences.getBoolean(prefName, false)
        if (hide) {
            findPreference<PreferenceCategory>("category_photos")?.removePreference(preference!!)
        }
        preference = findPreference("device_nickname")
        preference?.setOnPreferenceChangeListener { p: Preference, o: Any -> sanitizeDeviceNickname(p, o) }
        prefName = LanralorConfig.ConfigKey.device_use_nickname.toString()
        // The flag defaults to true, so the nickname entry is kept unless the configuration turns
        // it off.
        hide = !preferences.getBoolean(prefName, true)
        if (hide) {
            findPreference<PreferenceCategory>("category_other")?.removePreference(preference!!)
        }
        preference = findPreference<EditTextPreference>("preferred_email")
        // These run each time the dialog binds its text field, so the field always opens with the
        // email or phone keyboard.
        preference?.setOnBindEditTextListener { text -> applyEmailInputType(text) }
        preference = findPreference<EditTextPreference>("preferred_phone")
        preference?.setOnBindEditTextListener { text -> applyPhoneInputType(text) }

        // Photo size options are refreshed once the device defaults warning is closed, or right away when it is not shown
        if (!showDeviceDefaultsWarning())
            updatePhotoSizeOptions()
    }

    override fun onPause() {
        UserInfo.cancelTimeout()
        if (preferencesChanged) {
            // Only changes made through the nickname handler lead to validation; other preference
            // edits do not set the flag.
            activity?.applicationContext.let { PushRegistrationManager(it).checkValidation() }
        }
        preferencesChanged = false
        super.onPause()
    }

    /**
     * Nothing happens on denial; the list keeps whatever bindPhotoSizeOptions last set from stored
     * data or the default.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {

    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        if(requestCode == cameraPermissionRequestCode) {
            updatePhotoSizeOptions()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onResume() {
        // Checks the session on each return to the screen; onPause cancels the timeout.
        UserInfo.ensureSessionActive(activity)
        super.onResume()
    }

    private fun updatePhotoSizeOptions() {
        val photoSizePreference = findPreference<ListPreference>("photo_size")
        val resolutionOptions = photoSizePreference?.entries
        // Queries when CameraActivity reports that cached sizes are stale, or when the list has no
        // entries yet.
        if (CameraActivity.needsResolutionRefresh(activity) || resolutionOptions == null) {
            queryCameraResolutions()
        }
    }

    private fun loadPhotoSizeOptions() {
        val preferences = activity?.applicationContext.let { PreferenceManager.getDefaultSharedPreferences(it ?: requireContext()) }
        // Missing or malformed saved data falls back to an empty object
        var jsonPhotoSizes = try {
            JSONObject(preferences.getString("photo_resolution_set", null))
        } catch (e: JSONException) {
            JSONObject()
        } catch (e: NullPointerException) {
            JSONObject()
        }

        var options = JSONArray()
        var sizeSets = JSONObject()
        // The record is expected to hold an array of "WxH" strings under "photo_resolution_set"
        // and an optional "photo_size" object mapping each string to a size class name.
        if (jsonPhotoSizes.has("photo_resolution_set")) {
            try {
                options = jsonPhotoSizes.getJSONArray("photo_resolution_set")
                try {
                    sizeSets = jsonPhotoSizes.getJSONObject("photo_size")
                }
                catch (e: JSONException) {
                    DbLogger.logNotice("PreferenceActivity", "Unable to read photo sizes: " + e.toString())
                    // Not fatal: sizes are still listed, only without their size class
                }
            } catch (e: JSONException) {
                DbLogger.logNotice("PreferenceActivity", "Unable to read photo sizes: " + e.toString())
            }
        }
        // Fall back to a default resolution when none is known
        if (options.length() == 0)
            // Keeps the list from being empty, so the user always has one choice.
            options.put("640x480")

        for (i in 0 until options.length()) {
            try {
                val value = options.getString(i)
                // Token 0 is the width and token 1 the height.
                val resolutionTokens = value.split("x".toRegex())
                // The area is divided by 100000, floored, then divided by 10, which keeps one
                // decimal by truncation: 1920x1080 gives 2073600 / 100000 = 20.736, floored to 20,
                // shown as 2.0; 640x480 gives 0.3.
                val megaPixels = (floor((resolutionTokens[0].toDouble()) * resolutionTokens[1].toDouble() / 100000)) / 10
                var sizeClass = ""
                if (sizeSets.has(value)) {
                    try {
                        // Keeps only the first letter of the class name, uppercased and followed
                        // by a space, so a class named "large" makes the label "L 1920 x 1080 (2.0
                        // Mp)".
                        sizeClass = sizeSets.getString(value).substring(0, 1).uppercase(Locale.ENGLISH) + " "
                    }
                    catch (e: JSONException){
                        DbLogger.logNotice("PreferenceActivity", "JSON getString error: " + e.toString())
                    }
                }
                val label = "$sizeClass${resolutionTokens[0]} x ${resolutionTokens[1]} ($megaPixels Mp)"
                resolutionLabels.add(label)
                resolutionValues.add(value)
            } catch (e: JSONException) { }
        }
    }

    private fun sanitizeDeviceNickname(preference: Preference, o: Any): Boolean {
        // Remove any non-word characters
        val nicknameInput = preference as EditTextPreference
        // \W matches anything that is not a letter, digit or underscore, so "My Phone-1" becomes
        // "MyPhone1".
        val sanitizedNickname = (o as String).replace("\\W".toRegex(), "")
        nicknameInput.text = sanitizedNickname
        // Marks the change so onPause runs push registration validation.
        preferencesChanged = true
        // Returning false stops the preference framework from saving the raw input. Only the
        // sanitized value passed to setText is kept.
        return false
    }

    private fun applyEmailInputType(editText: EditText) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
    }

    private fun applyPhoneInputType(editText: EditText) {
        editText.setInputType(InputType.TYPE_CLASS_PHONE)
    }

    private fun bindPhotoSizeOptions() {
        var photoSizePreference = findPreference<ListPreference>("photo_size")
        // This can run more than once per visit, for example before the permission answer and
        // again after a grant, so the lists are emptied first to avoid duplicate entries.
        resolutionLabels.clear()
        resolutionValues.clear()
        loadPhotoSizeOptions()
        photoSizePreference?.setEntries(resolutionLabels.toTypedArray<CharSequence>())
        photoSizePreference?.setEntryValues(resolutionValues.toTypedArray<CharSequence>())
        photoSizePreference?.setOnPreferenceChangeListener { p: Preference, o: Any -> onPhotoSizeChanged(p, o) }
    }

    private fun onPhotoSizeChanged(preference: Preference?, o: Any): Boolean {
        // Entry values are "WxH" strings such as "1920x1080".
        val newResInput = o as String
        if (newResInput != "") {
            val resParts: List<String> = newResInput.split("x".toRegex())
            if (resParts.size == 2) {
                val horizontalRes = resParts[0].toInt()
                // Only the width is checked: anything wider than 640 shows a warning, but the
                // choice is still accepted.
                if(horizontalRes > 640){
                    val builder = AlertDialog.Builder(context)
                    builder.setMessage(StringIds.highResolutionWarning)
                    builder.setTitle("WARNING")
                    builder.setNeutralButton("OK") { dialog: DialogInterface, which: Int -> onResolutionWarningOk(dialog, which) }
                    builder.show()
                }
            }
        }
        // Always returns true, so the framework saves the selected value even when the warning is
        // shown.
        return true
    }

    private fun showDeviceDefaultsWarning(): Boolean {
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // The flag defaults to true, so the dialog shows on each visit until the user picks "Don't
        // show again".
        if (sp.getBoolean("show_warning", true)) {
            // The configured labels are lowercased for the message, with default wording used when
            // they are missing.
            val woLabel = sp.getString(LanralorConfig.ConfigKey.wo_label.name, "work order")?.lowercase(Locale.ENGLISH)
            val serviceLabel = sp.getString(LanralorConfig.ConfigKey.service_label.name, "service")?.lowercase(Locale.ENGLISH)
            val builder = AlertDialog.Builder(context)
            builder.setMessage("Please note that these settings can be overridden by user, $woLabel, or $serviceLabel settings. \n" +
                    "For your current settings, please see Show Configuration Options located in the $woLabel details screen")
            builder.setTitle("Device Defaults")
            builder.setPositiveButton("OK") { dialog: DialogInterface, which: Int -> onDefaultsWarningAccepted(dialog, which) }
            builder.setNegativeButton("Don't show again") { dialog: DialogInterface, which: Int -> onDefaultsWarningDismissed(sp, dialog, which) }
            builder.show()
            // Returning true makes onCreatePreferences skip the photo size refresh; the button
            // handlers run it instead.
            return true
        }
        return false
    }

    private fun onDefaultsWarningAccepted(dialog: DialogInterface, which: Int) {
        updatePhotoSizeOptions()
    }

    private fun onDefaultsWarningDismissed(sp: SharedPreferences, dialog: DialogInterface, which: Int) {
        // Saved so later visits skip the dialog and refresh the photo sizes straight from
        // onCreatePreferences.
        sp.edit().putBoolean("show_warning", false).apply()
        updatePhotoSizeOptions()
    }

    /**
     * The OK button only closes the dialog.
     */
    private fun onResolutionWarningOk(dialog: DialogInterface, which: Int) { }

    private fun queryCameraResolutions() {
        // A null activity counts as no permission, so control goes to the request branch.
        if(activity?.let { EasyPermissions.hasPermissions(it, Manifest.permission.CAMERA) } == true) {
            try {
                val cManager = activity?.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                for (id: String in cManager.cameraIdList) {
                    val cCharacteristics: CameraCharacteristics = cManager.getCameraCharacteristics(id)
                    val fCharacteristics = cCharacteristics.get(CameraCharacteristics.LENS_FACING)
                    if (fCharacteristics != null && fCharacteristics == CameraCharacteristics.LENS_FACING_FRONT) {
                        continue // Skip front-facing cameras
                    }
                    // A camera without a stream configuration map is skipped.
                    val cMap = cCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: continue
                    val sizesArray: Array<Size> = cMap.getOutputSizes(ImageFormat.JPEG)
                    val sizesList: List<Size> = sizesArray.copyOf().toList()
                    // Only the JPEG output sizes of the first camera that is not front-facing and
                    // has a map are handed to CameraActivity; the loop then stops.
                    CameraActivity.cacheResolutions(activity, sizesList)
                    break // Only the first matching camera is used
                }
                // Runs even when no camera matched, so the list is still built from stored data or
                // the 640x480 default.
                bindPhotoSizeOptions()
            } catch (e: RuntimeException) {
                // Any runtime failure, including a null activity in the cast above, is logged and
                // the list is left unbound for this attempt.
                DbLogger.logWarning("PreferenceActivity", "Unable to open camera. Resolution settings not available: $e")
            } catch(e: CameraAccessException){
                e.printStackTrace()
            }
        }
        else {
            // Permission for CAMERA not granted yet, request it.
            activity?.getString(StringIds.cameraPermissionRationale)?.let {
                EasyPermissions.requestPermissions(this,
                    it,
                    cameraPermissionRequestCode,
                    Manifest.permission.CAMERA)
            }
            // Binds right away from stored data while the permission request is pending; a grant
            // leads to onPermissionsGranted, which queries again.
            bindPhotoSizeOptions()
        }
    }
}
