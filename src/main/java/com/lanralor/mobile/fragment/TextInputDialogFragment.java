package com.lanralor.mobile.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.lanralor.mobile.R;
import com.lanralor.mobile.util.DbLogger;

/**
 * Text entry dialog with optional speech input and a third button that either clears the field or
 * reports onClearClicked.
 */
public class TextInputDialogFragment extends AlertDialogFragment {

	/**
	 * Arguments key for the preset text, written by setInputText and read when the dialog is
	 * built.
	 */
	private static String textKey = "TEXT";

	private ActivityResultLauncher<Intent> speechLauncher;

	/**
	 * default constructor - do nothing here since creation is handled by newInstance.
	 */
	public TextInputDialogFragment() {
		super();
	}

	/**
	 * used for creating a new instance of the dialog fragment.
	 * 
	 * @param id
	 *            used to identify the dialog from any callbacks. this id is passed around so an
	 *            object doesn't have to worry about passing along anything else.
	 * @param messg
	 *            The message to be show in this fragment.
	 * @param yesButton
	 *            The text to show for the confirm button.
	 * @param noButton
	 *            The text to show for the cancel button.
	 * @return the new instance of this fragment.
	 */
	public static TextInputDialogFragment newInstance(final int id, final String messg,
			final String yesButton, final String noButton,
			final DialogResponseListener dialListener) {

		TextInputDialogFragment dial = new TextInputDialogFragment();
		Bundle args = new Bundle();

		args.putInt("ID", id);
		args.putString("MESSAGE", messg);
		args.putString("YES", yesButton);
		args.putString("NO", noButton);

		dial.setArguments(args);
		// The listener is held in a field, not in the arguments.
		dial.listener = dialListener;
		return dial;
	}

	/**
	 * creates the dialog.
	 * 
	 * @param savedInstanceState
	 *            The previously saved state of the dialog if available.
	 */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		final Bundle bun = getArguments();
		
		final String messg = bun.getString("MESSAGE");
		final String yesButton = bun.getString("YES");
		final String noButton = bun.getString("NO");
		// okText decides the third button. When it is set, clicks report onClearClicked; when it
		// is null, the button reads "Clear" and empties the field.
		okText = bun.getString("OK");
		final int id = bun.getInt("ID");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// build field
		View v = inflater.inflate(R.layout.text_input_dialog, (ViewGroup) getView());
		final EditText input = (EditText) v.findViewById(R.id.text_input);
		if (bun.containsKey(textKey)) {
			input.setText(bun.getCharSequence(textKey));
		}

		// enable speech recognition.
		speechLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {

			@Override
			public void onActivityResult(final ActivityResult result) {
				// Only the first recognition result is used, and only while the dialog is still
				// showing.
				if (result.getResultCode() == Activity.RESULT_OK) {
					Dialog dialog = getDialog();
					if (dialog != null && dialog.isShowing()) {
						EditText e = (EditText) dialog.findViewById(R.id.text_input);
						e.setText(result.getData().getStringArrayListExtra(
								RecognizerIntent.EXTRA_RESULTS).get(0));
					}
				}
			}
		});

		final ImageView speechButton = (ImageView) v.findViewById(R.id.speech_button);
		speechButton
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
						try {
							// On a device with no speech recognizer, the mic button is hidden
							// after the first failed tap.
							speechLauncher.launch(intent);
						} catch (ActivityNotFoundException ae) {
							DbLogger.logNotice("AlertDialogFragment",
									"No speech recognizer found!");
							speechButton.setVisibility(View.GONE);
						}
					}
				});

		builder.setView(v);

		builder.setMessage(messg);
		builder.setPositiveButton(yesButton,
				new DialogInterface.OnClickListener() {
					/**
					 * launch the response interface with the confirm button
					 */
					@Override
					public void
							onClick(final DialogInterface dialog, final int which) {
						/* User clicked OK so return the text value. */
						if (listener != null) {
							listener.onTextConfirmed(id, input.getText().toString());
						}
					}
				});
		if (noButton != null) {
			builder.setNegativeButton(noButton,
					new DialogInterface.OnClickListener() {
						/**
						 * launch the response interface with the cancel button
						 */
						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							/* User clicked cancel, so bubble up the cancel event */
							if (listener != null) {
								listener.onNegativeClicked(id);
							}
						}
					});
		}
		
		/* add additional clear button */
		builder.setNeutralButton(okText == null ? "Clear" : okText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						/* User clicked clear, so bubble up the clear event */
						if (okText != null) {
							// When okText is null this does nothing; the show listener below
							// handles clearing instead.
							if (listener != null) {
								listener.onClearClicked(id);
							}
						}
					}
				});

		AlertDialog dialog = builder.create();
		// The soft keyboard opens together with the dialog.
		dialog
				.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		if (okText == null) {
			// Setting the button's listener after the dialog is shown replaces the default one, so
			// Clear empties the field without dismissing the dialog.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							input.getText().clear();
						}
					});
				}
			});
		}

		return dialog;
	}
	
	/**
	 * Used to set the default text value for this edit text field.
	 * @param text the text to display.
	 * 
	 */
	public void setInputText(final CharSequence text) {
		// Call after newInstance so the arguments exist; the text is used the next time the dialog
		// is built.
		this.getArguments().putCharSequence(textKey, text);
	}


}
