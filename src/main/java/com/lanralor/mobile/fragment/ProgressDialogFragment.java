/*
 * Wraps a platform ProgressDialog in a DialogFragment. Its title, message, style and response id
 * come from the arguments bundle that the factories build. Progress updates go through
 * setMaxProgress and setProgress, which do nothing until onCreateDialog has created the dialog.
 * Cancelling reports the response id to the optional listener, and the current max and progress
 * survive recreation through the saved state.
 */
package com.lanralor.mobile.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    private ProgressDialog progressDialog;
    /**
     * Kept only in this field, not in the arguments, so a fragment the system recreates from its
     * bundle has no listener.
     */
    private DialogResponseListener listener;

    public static ProgressDialogFragment newInstance(int responseId, String message, String title,  boolean indeterminate) {
        return newInstanceWithListener(responseId, message, title, indeterminate, null);
    }

    public static ProgressDialogFragment newInstanceWithListener(int responseId, String message, String title,  boolean indeterminate, DialogResponseListener listener) {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.listener = listener;
        Bundle args = new Bundle();
        args.putString("MESSAGE", message);
        args.putString("TITLE",title);
        args.putBoolean("INDETERMINATE", indeterminate);
        args.putInt("ID",responseId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString("TITLE");
        String message = args.getString("MESSAGE");
        boolean indeterminate = args.getBoolean("INDETERMINATE");
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.setTitle(title);
        progressDialog.setIndeterminate(true);

        // A non-indeterminate dialog, such as one from newInstance(1, msg, title, false), gets the
        // horizontal bar that shows max and progress.
        if (!indeterminate) {progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);}
        // Only the horizontal bar restores the values that onSaveInstanceState wrote.
        if (!indeterminate && savedInstanceState != null) {
            progressDialog.setMax(savedInstanceState.getInt("MAX"));
            progressDialog.setProgress(savedInstanceState.getInt("PROGRESS"));
        }

        // Showing is skipped while the host activity is finishing, but the dialog is still
        // returned.
        if(!getActivity().isFinishing()) {
            progressDialog.show();
        }
        return progressDialog;
    }

    public void setMaxProgress(int max) {
        if (progressDialog != null) {
            // Switches to a determinate bar, so setMaxProgress(10) followed by setProgress(3)
            // shows 3 of 10.
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(max);
        }
    }

    public void setProgress(int progress) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onNegativeClicked(getArguments().getInt("ID"));
        }
        super.onCancel(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("MAX", progressDialog.getMax());
        outState.putInt("PROGRESS", progressDialog.getProgress());
        super.onSaveInstanceState(outState);
    }
}
