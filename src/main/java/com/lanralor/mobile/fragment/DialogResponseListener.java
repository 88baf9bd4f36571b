/*
 * Callbacks through which dialog fragments report user actions to their host; all but
 * onDateSelected get the integer id the dialog was created with.
 */
package com.lanralor.mobile.fragment;

import androidx.fragment.app.DialogFragment;

public interface DialogResponseListener {
	public abstract void onNegativeClicked(int id);

	public abstract void onTextConfirmed(int id, String text);

	public abstract void onClearClicked(int id);

	public abstract void onItemDismissed(int id);

	public abstract void onValueChanged(int id, int value);

	public abstract void onDateSelected(DialogFragment f);

}
