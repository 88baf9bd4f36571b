/*
 * Shows a dialog where the user picks an exposure and an interval from two spinners. The spinners
 * start at the positions saved in shared preferences. On confirm it saves the positions back and
 * passes the chosen values to the listener as one comma-joined string. Use newInstance to create
 * it, because it puts the button labels and id into the arguments and sets the listener and prefs
 * before onCreateDialog reads them. The spinner callbacks update the fields that the positive
 * button later reads.
 */
package com.lanralor.mobile.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.lanralor.mobile.res.ArrayIds;
import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;

public class CameraSettingsDialogFragment extends AlertDialogFragment {
 /**
  * Values taken from the exposure and interval value arrays, set only inside the spinner
  * item-selected callbacks.
  */
 private String selectedExposure, selectedInterval;
 /**
  * Positions in the entry arrays; they stay 0 when prefs is null.
  */
 private int exposureIndex, intervalIndex;
 private SharedPreferences prefs;

 public static CameraSettingsDialogFragment newInstance(int id, SharedPreferences prefs,
   String yes, String no, DialogResponseListener listener) {
  CameraSettingsDialogFragment f = new CameraSettingsDialogFragment();

  Bundle args = new Bundle();
  args.putString("YES", yes);
  args.putString("NO", no);
  args.putInt("ID", id);
  f.setArguments(args);
  f.listener = listener;
  f.prefs = prefs;

  return f;
 }

 @Override
 public Dialog onCreateDialog(final Bundle savedInstanceState) {
  Bundle args = getArguments();
  final String yes = args.getString("YES");
  final String no = args.getString("NO");
  final int id = args.getInt("ID");

  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
  LayoutInflater inflater = getActivity().getLayoutInflater();

  View v;
  // Devices at or above Honeycomb get the standard layout, older ones get the legacy layout.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
   v = inflater.inflate(LayoutIds.cameraSettingsDialog, (ViewGroup) getView());
  } else {
   v = inflater.inflate(LayoutIds.cameraSettingsDialogLegacy, (ViewGroup) getView());
  }

  builder.setView(v);

  // Spinner Drop down elements
  ArrayAdapter<CharSequence> exposures = ArrayAdapter.createFromResource(getActivity(),
    ArrayIds.exposureEntries, android.R.layout.simple_spinner_dropdown_item);

  ArrayAdapter<CharSequence> intervals = ArrayAdapter.createFromResource(getActivity(),
    ArrayIds.intervalEntries, android.R.layout.simple_spinner_dropdown_item);

  Spinner exposureSpin = (Spinner) v.findViewById(ViewIds.exposureSpinner);
  Spinner intervalSpin = (Spinner) v.findViewById(ViewIds.intervalSpinner);

  exposureSpin.setAdapter(exposures);
  intervalSpin.setAdapter(intervals);

  if (prefs != null) {
   exposureIndex = prefs.getInt("CAMERA_EXPOSURES", 0);
   // A stored position outside the adapter range, e.g. 5 when only 3 entries exist, falls back to
   // 0, so setSelection never gets a bad position.
   if (exposureIndex < 0 || exposureIndex >= exposures.getCount()) {
    exposureIndex = 0;
   }

   intervalIndex = prefs.getInt("CAMERA_INTERVAL", 0);
   if (intervalIndex < 0 || intervalIndex >= intervals.getCount()) {
    intervalIndex = 0;
   }
  }

  exposureSpin.setSelection(exposureIndex);
  intervalSpin.setSelection(intervalIndex);

  final Resources res = getResources();
  // Each value array is indexed by the same position as its entry array, so both arrays must have
  // the same length and order.
  final String[] expStringArray = res.getStringArray(ArrayIds.exposureValues);
  final String[] intStringArray = res.getStringArray(ArrayIds.intervalValues);

  exposureSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
   @Override
   public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
    selectedExposure = expStringArray[position];
    exposureIndex = position;
   }

   @Override
   public void onNothingSelected(android.widget.AdapterView<?> parent) {
   }
  });

  intervalSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
   @Override
   public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
    selectedInterval = intStringArray[position];
    intervalIndex = position;
   }

   @Override
   public void onNothingSelected(android.widget.AdapterView<?> parent) {
   }
  });

  builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {

   public void onClick(DialogInterface d, int which) {
    if (prefs != null) {
     // Stores the positions, not the values, and commit writes them synchronously before the
     // listener is called.
     prefs.edit().putInt("CAMERA_EXPOSURES", exposureIndex).putInt("CAMERA_INTERVAL", intervalIndex).commit();
    }

    if (listener != null) {
     // The result is the exposure value, a comma, then the interval value.
     String retVal = selectedExposure + "," + selectedInterval;

     listener.onTextConfirmed(id, retVal);
    }
   }
  });

  // Cancel saves nothing; the AlertDialog's own default handling closes the dialog.
  builder.setNegativeButton(no, new DialogInterface.OnClickListener() {

   public void onClick(DialogInterface d, int which) {
   }
  });
  return builder.create();
 }

}
