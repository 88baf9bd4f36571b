/*
 * Lists meetings from a loader-fed cursor and, on a tap, opens VideoChatConfigurationActivity for
 * that meeting, asking for RECORD_AUDIO first when it is missing. onViewCreated sets up the
 * ListView and then calls initLoader, which creates a MeetingCursorAdapter with no cursor and
 * hands it to MeetingLoaderCallbacks to fill. Permission results pass from
 * onRequestPermissionsResult into EasyPermissions, which calls back onPermissionsGranted or
 * onPermissionsDenied; a permanent denial shows the app settings dialog with the audio rationale.
 */
package com.lanralor.mobile.fragment

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.ListView
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager

import com.lanralor.mobile.VideoChatConfigurationActivity
import com.lanralor.mobile.res.LayoutIds
import com.lanralor.mobile.res.StringIds
import com.lanralor.mobile.view.MeetingCursorAdapter
import com.lanralor.mobile.view.MeetingLoaderCallbacks

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class MeetingListFragment : ListFragment(), EasyPermissions.PermissionCallbacks {
    private var listView: ListView? = null
    private var adapter: MeetingCursorAdapter? = null
    private var permissionRequestCode = 0
    private var contentResolver: ContentResolver? = null
    private fun initLoader() {
        val context: Context? = activity
        // The adapter starts empty; the loader callbacks supply and replace its cursor.
        adapter = if (context == null) null else MeetingCursorAdapter(context, null)
        setListAdapter(adapter)
        val appContext = activity?.applicationContext
        val loaderCallbacks = if (appContext == null) null else MeetingLoaderCallbacks(appContext)
        // The assertions here and in the initLoader call need the fragment to be attached to an
        // activity, or they throw.
        loaderCallbacks?.setCursorAdapter(adapter!!)
        val loaderName = if (loaderCallbacks == null) null else MeetingLoaderCallbacks::class.java.simpleName
        // The id comes from the callbacks' class name, so it stays the same each time and
        // initLoader reattaches to an existing loader instead of starting another.
        val loaderID = loaderName?.hashCode() ?: 0
        LoaderManager.getInstance(this).initLoader(loaderID, null, loaderCallbacks!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? { // Inflate the layout for this fragment
        return inflater.inflate(LayoutIds.meetingList, container, false)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        if (requestCode == permissionRequestCode) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                // The settings dialog only appears when the user has chosen not to be asked again;
                // a plain denial does nothing.
                AppSettingsDialog.Builder(this).setRationale(StringIds.recordAudioRationale).build().show()
            }
        }
    }

    /**
     * Nothing reopens the tapped meeting here, so after granting, the user must tap it again.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) { // Forward results to EasyPermissions
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity
        val appContext = activity?.applicationContext
        contentResolver = appContext?.contentResolver
        listView = getListView()
        // Keeping rows non-focusable lets taps reach the item click listener instead of child
        // views.
        listView!!.itemsCanFocus = false
        listView!!.choiceMode = AbsListView.CHOICE_MODE_SINGLE
        listView!!.isFastScrollEnabled = true
        initLoader()
        listView!!.onItemClickListener = OnItemClickListener { parent: AdapterView<*>, view1: View, position: Int, id: Long -> openMeeting(this, parent, view1, position, id) }
    }

    companion object {
        private fun openMeeting(fragment: MeetingListFragment, parent: AdapterView<*>, view: View, position: Int, id: Long) {
            val hasPermission = EasyPermissions.hasPermissions(parent.context, Manifest.permission.RECORD_AUDIO)
            if (hasPermission) {
                // For a cursor adapter the item is the cursor moved to the tapped row, and column
                // 0 is read as the meeting id.
                val selectedValues = parent.getItemAtPosition(position) as Cursor
                val startRecoActivity = Intent(fragment.activity, VideoChatConfigurationActivity::class.java)
                val meetingIDColumn = selectedValues.getLong(0)
                startRecoActivity.putExtra("meetingId", meetingIDColumn)
                fragment.startActivity(startRecoActivity)
            } else {
                // The request uses the same code that onPermissionsDenied checks, which stays 0
                // throughout.
                EasyPermissions.requestPermissions(fragment,
                        fragment.getString(StringIds.recordAudioRationale),
                        fragment.permissionRequestCode,
                        Manifest.permission.RECORD_AUDIO)
            }
        }
    }
}
