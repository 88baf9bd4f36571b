/*
 * DialogResponseListener in which every method does nothing, so a caller that needs a listener can
 * pass one without handling any response, or subclass it and override only the callbacks it needs.
 */
package com.lanralor.mobile.fragment;

import androidx.fragment.app.DialogFragment;

/**
 * Implementation of a DialogResponseListener which does nothing.
 * 
 */
public class EmptyDialogResponseListener implements DialogResponseListener {

    @Override
    public void onNegativeClicked(int id) {
    }

    @Override
    public void onTextConfirmed(int id, String text) {
    }

    @Override
    public void onClearClicked(int id) {
    }

    @Override
    public void onItemDismissed(int id) {
    }

    @Override
    public void onValueChanged(int id, int value) {
    }

	@Override
	public void onDateSelected(DialogFragment f) {}

}
