/*
 * Builds an alert dialog whose custom view shows an optional image above an optional message. Its
 * positive, negative and neutral buttons report the dialog id to the listener inherited from
 * AlertDialogFragment. The factories store the texts and id in arguments but keep the image only
 * in a field. onSaveInstanceState therefore saves the image as JPEG bytes, and onCreateDialog
 * decodes them after re-creation.
 */
package com.lanralor.mobile.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanralor.mobile.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class NoteDialogFragment extends AlertDialogFragment {

    /**
     * Image drawn above the message. It is not in the arguments, so it survives re-creation only
     * through the saved JPEG bytes.
     */
    private Drawable image;

    /**
     * Selects which string resource labels the positive button.
     */
    public enum ButtonMode {
        RETRY,
        FORCE
    }

    public static NoteDialogFragment newInstance(int id,
                                             String title,
                                             BitmapDrawable image,
                                             DialogResponseListener listener) {
        // Uses no message and the labels Retry, Delete and OK.
        return newInstanceWithButtons(id, title, null, "Retry",  "Delete", "OK", image, listener);
    }

    public static NoteDialogFragment newInstanceWithButtons(int id,
                                                            String title,
                                                            String msg,
                                                            String positiveText,
                                                            String negativeText,
                                                            String clearText,
                                                            BitmapDrawable image,
                                                            DialogResponseListener listener) {
        NoteDialogFragment fragment = new NoteDialogFragment();

        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("MESSAGE", msg);
        args.putInt("ID", id);
        args.putString("YES", positiveText);
        // Every dialog from this factory is in RETRY mode, so its positive label comes from the
        // retry string resource rather than from positiveText.
        args.putSerializable("MODE", ButtonMode.RETRY);
        args.putString("NO", negativeText);
        args.putString("OK", clearText);
        fragment.setArguments(args);
        fragment.image = image;
        fragment.listener = listener;

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        final String title = args.getString("TITLE");
        final int id = args.getInt("ID");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_custom, (ViewGroup) getView());
        builder.setView(view);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        String defaultNegativeText = getString(R.string.button_no);
        String defaultClearText = getString(R.string.button_ok);

        String positiveText;
        String negativeText;
        String clearText;
        // FORCE and RETRY take their label from resources; any other mode would use the YES
        // argument or an empty label.
        ButtonMode mode = (ButtonMode) args.getSerializable("MODE");
        switch (mode) {
            case FORCE:
                positiveText = getString(R.string.button_force);
                break;
            case RETRY:
                positiveText = getString(R.string.button_retry);
                break;
            default:
                positiveText = args.containsKey("YES") ? args.getString("YES") : "";
                break;
        }

        // A missing NO or OK key falls back to the default No or OK string, but a key stored with
        // a null value stays null.
        negativeText = args.containsKey("NO") ? args.getString("NO") : defaultNegativeText;
        clearText = args.containsKey("OK") ? args.getString("OK") : defaultClearText;

        // The positive button reports onItemDismissed rather than a separate positive callback,
        // and each button skips its call when no listener is set.
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    listener.onItemDismissed(id);
                }
            }
        });
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    listener.onNegativeClicked(id);
                }
            }
        });
        builder.setNeutralButton(clearText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    listener.onClearClicked(id);
                }
            }
        });

        // On re-creation the image field is empty, so the image is rebuilt from the saved bytes
        // and the positive-button state is restored.
        if (savedInstanceState != null) {
            byte[] imageBytes = savedInstanceState.getByteArray("DRAWABLE");
            if (imageBytes != null) {
                InputStream imageInputStream = new ByteArrayInputStream(imageBytes);
                image = new BitmapDrawable(getResources(), imageInputStream);
            }
            positiveEnabled = savedInstanceState.getBoolean("POSITIVE");
        }

        final AlertDialog dialog = builder.create();

        final TextView textView = (TextView) view.findViewById(R.id.dialog_message);
        if (image != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
        }

        String msg = args.getString("MESSAGE");
        // With no message, the text size and image padding are set to zero so only the image
        // shows.
        if (msg == null) {
            textView.setCompoundDrawablePadding(0);
            textView.setTextSize(0.0f);
        } else {
            textView.setText(msg);
        }

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        if (image != null) {
            // Writes the image as JPEG at quality 100 into a buffer starting at 15 KB. The cast
            // assumes a BitmapDrawable, and a drawable without a bitmap removes any stale bytes
            // under the key.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(15 * 1024);
            Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, buffer);
                outstate.putByteArray("DRAWABLE", buffer.toByteArray());
            } else {
                outstate.remove("DRAWABLE");
            }
        }
        super.onSaveInstanceState(outstate);
    }
}
