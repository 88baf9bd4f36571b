/*
 * Shows an AlertDialog holding a seek bar with range 0..MAX, positioned at the given offset, with
 * a title, an OK button and a Reset button. User drags are reported live to the inherited listener
 * as onValueChanged(id, progress). Reset reports onNegativeClicked(id), so the caller owns both
 * the value and what resetting means. setProgress moves the bar from code without notifying the
 * listener.
 */
package com.lanralor.mobile.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;

public class SeekBarDialogFragment extends AlertDialogFragment {
    private SeekBar seekBar;

    public static SeekBarDialogFragment newInstance(int responseId, String title, int max, int offset, DialogResponseListener listener) {
        SeekBarDialogFragment dialog = new SeekBarDialogFragment();
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putInt("MAX", max);
        args.putInt("POSITION", offset);
        args.putInt("ID", responseId);
        dialog.setArguments(args);
        // listener is a field of AlertDialogFragment. Like the arguments, it is set before the
        // dialog is built, but only the arguments are restored after recreation.
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final int id = getArguments().getInt("ID");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(LayoutIds.seekBarDialog, (ViewGroup) getView());
        builder.setView(view);

        seekBar = view.findViewById(ViewIds.seekBar);
        seekBar.setMax(args.getInt("MAX"));
        seekBar.setProgress(args.getInt("POSITION"));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check keeps the setProgress calls made at creation and in
                // setProgress from echoing back to the listener.
                if (fromUser && listener != null) {
                    listener.onValueChanged(id, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        builder.setTitle(args.getString("TITLE"));

        // A null click listener makes OK simply dismiss the dialog.
        builder.setNeutralButton("OK", null);

        builder.setNegativeButton("Reset", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // Reset reports only the id; this code does not change the bar position.
                    listener.onNegativeClicked(id);
                }
            }
        });
        return builder.create();
    }

    public void setProgress(int pos) {
        if (seekBar != null) {
            seekBar.setProgress(pos);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("MAX", seekBar.getMax());
        outState.putInt("POSITION", seekBar.getProgress());
        super.onSaveInstanceState(outState);
    }
}
