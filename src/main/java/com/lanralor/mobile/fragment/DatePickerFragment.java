/*
 * Shows a date picker dialog preset from an optional "CURRENT_DATE" argument in MM/dd/yyyy and
 * returns the choice to the host activity. onDateSet writes the picked date into this fragment's
 * own arguments under "PICKED_DATE" and only then calls onDateSelected with the fragment, so the
 * listener reads the result from those arguments.
 */
package com.lanralor.mobile.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment
implements DatePickerDialog.OnDateSetListener {

	private DialogResponseListener listener;
	
	public DatePickerFragment() {
		// An empty bundle from the start keeps getArguments non-null in onCreateDialog and
		// onDateSet, and lets callers put "CURRENT_DATE" into it before showing.
		setArguments(new Bundle());
	}
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
       
		final Calendar c = Calendar.getInstance();
		
		// fill in the current date as the default
		if (getArguments().containsKey("CURRENT_DATE")){
			
	         try {
				// A string that fails to parse is ignored and leaves the calendar at today.
				c.setTime((new SimpleDateFormat("MM/dd/yyyy",
						 Locale.US)).parse(
						 getArguments().getString("CURRENT_DATE")));
			} catch (ParseException e) {
			}
	       
			
		}
		
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is the form DatePickerDialog expects.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
            listener = (DialogResponseListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with a message that names the host activity which lacks the interface.
            throw new ClassCastException(activity.toString()
                    + " must implement DialogResponseListener.");
        }
	
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, 
            int month, int day) {
            final Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);
            
          
            // The dialog's month is zero-based, so month 0 and day 5 format as "01/05/" followed
            // by the four-digit year.
            String dateOut = (new SimpleDateFormat("MM/dd/yyyy", Locale.US)).format(
            		c.getTime());
            		
            getArguments().putString("PICKED_DATE", dateOut);
          
            listener.onDateSelected(this);
        }
}
