/*
 * Builds alert dialogs of four kinds (message, yes/no confirmation, single-choice and plain list)
 * from a Bundle of arguments that the static factories fill, and reports button or item clicks to
 * a DialogResponseListener along with the caller's id. The factories chain through
 * newMessageDialog, which creates the Bundle, so every later getArguments call depends on it.
 * onCreateDialog reads the arguments to pick the dialog kind. Button text, cancelability,
 * neutral-button visibility and the enabled flags live in fields that onSaveInstanceState stores
 * and onCreateDialog restores. onResume then applies the enabled flags to the shown buttons.
 */
package com.lanralor.mobile.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lanralor.mobile.TextItemAdapter;

import java.util.ArrayList;

public class AlertDialogFragment extends DialogFragment {
  /**
   * Creates the argument Bundle that the other factories and setIcon/setOkText write into. The
   * listener and neutral flag are fields, not arguments, so an instance the system recreates has
   * no listener until setListener is called.
   */
  public static AlertDialogFragment newMessageDialog(final int id, String message, String title, DialogResponseListener listener) {
    AlertDialogFragment result = new AlertDialogFragment();

    Bundle args = new Bundle();
    args.putString("MESSAGE", message);
    args.putString("TITLE", title);
    args.putInt("ID", id);
    result.setArguments(args);

    result.listener = listener;
    result.neutralButtonShown = true;

    return result;
  }

  public static AlertDialogFragment newConfirmDialog(final int id, String message, String title, String yes, String no, DialogResponseListener listener) {
    AlertDialogFragment result = newMessageDialog(id, message, title, listener);

    result.getArguments().putString("YES", yes);
    result.getArguments().putString("NO", no);
    // Confirmation dialogs show only the YES and NO buttons; calling setOkText afterwards turns
    // the neutral button back on.
    result.neutralButtonShown = false;

    return result;
  }

  public static AlertDialogFragment newSingleChoiceDialog(final int id, String title, String[] list, int preSel, DialogResponseListener listener) {
    // The message is null, so the dialog body is the item list.
    AlertDialogFragment result = newMessageDialog(id, null, title, listener);
    result.getArguments().putStringArray("ITEMS", list);
    // The presence of this key, not its value, is what makes onCreateDialog show radio items
    // instead of a plain list.
    result.getArguments().putInt("SELECTION", preSel);
    result.neutralButtonShown = false;

    return result;
  }

  public static AlertDialogFragment newListDialog(final int id, String[] list, DialogResponseListener listener) {
    AlertDialogFragment result = newMessageDialog(id, null, null, listener);
    result.getArguments().putStringArray("ITEMS", list);
    result.neutralButtonShown = false;

    return result;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Bundle args = getArguments();
    AlertDialog.Builder bldr = new AlertDialog.Builder(getActivity());

    String title = args.getString("TITLE");
    String message = args.getString("MESSAGE");
    String yes = args.getString("YES");
    String no = args.getString("NO");
    final int id = args.getInt("ID");
    String[] items = args.getStringArray("ITEMS");
    // A missing key yields 0, so the builder gets icon 0 when setIcon was never called.
    int icon = args.getInt("ICON");
    ArrayList<Integer> disabledPositions = args.getIntegerArrayList("DISABLED_POSITIONS");

    if(disabledPositions != null) {
      TextItemAdapter tia = new TextItemAdapter(items, disabledPositions, getContext());
      bldr.setAdapter(tia, null);
    }

    // Saved state overrides whatever the factories and setters put in the fields, so after
    // recreation the dialog keeps, for example, a neutral button that setOkText turned on.
    if (savedInstanceState != null) {
      okText = savedInstanceState.getString("OK");
      cancelable = savedInstanceState.getBoolean("CANCELABLE");
      neutralButtonShown = savedInstanceState.getBoolean("NEUTRAL_BTN");
      neutralEnabled = savedInstanceState.getBoolean("NEUTRAL");
      positiveEnabled = savedInstanceState.getBoolean("POSITIVE");
      negativeEnabled = savedInstanceState.getBoolean("NEGATIVE");
    }

    if (title != null) bldr.setTitle(title);
    // With no ITEMS array this is a message or confirmation dialog. Each button appears only when
    // its text is set, and the neutral one only while neutralButtonShown is true.
    if (items == null) {
      // Message
      if (message != null) bldr.setMessage(message);

      if (okText == null) okText = "OK";

      // Confirmation
      if (yes != null) bldr.setPositiveButton(yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (listener != null) listener.onItemDismissed(id);
        }
      });
      if (no != null) bldr.setNegativeButton(no, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (listener != null) listener.onNegativeClicked(id);
        }
      });

      // Acknowledgement
      if (neutralButtonShown) bldr.setNeutralButton(okText, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (listener != null) listener.onClearClicked(id);
        }
      });
    } else {
      if (getArguments().containsKey("SELECTION")) {
        // Single choice selection
        bldr.setSingleChoiceItems(items, getArguments().getInt("SELECTION"), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (listener != null) listener.onValueChanged(id, which);
            // Picking an item closes the dialog at once. A NullPointerException from dismiss is
            // swallowed, so the choice already reported still stands.
            try {
              dismiss();
            } catch (NullPointerException npe) {
              // Ignore
            }
          }
        });
      } else {
        // Item List
        bldr.setItems(items, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (listener != null) listener.onValueChanged(id, which);
          }
        });
      }
    }

    bldr.setCancelable(cancelable);
    bldr.setIcon(icon);

    return bldr.create();
  }

  private boolean cancelable = true;
  private boolean neutralButtonShown = false;

  public void setIcon(int resId) {
    getArguments().putInt("ICON", resId);
  }

  /**
   * Returns this for chaining. For example, newConfirmDialog(...).setOkText("Later") gives yes, no
   * and a neutral "Later" button that reports onClearClicked.
   */
  public AlertDialogFragment setOkText(String okText) {
    this.okText = okText;
    getArguments().putString("OK", okText);
    neutralButtonShown = true;
    return this;
  }

  /**
   * These flags are applied to the buttons in onResume. False leaves a button visible but
   * unclickable.
   */
  protected boolean neutralEnabled = true;
  protected boolean negativeEnabled = true;
  protected boolean positiveEnabled = true;

  protected String okText = null;

  public void setNeutralEnabled(boolean neutralEnabled) {
    this.neutralEnabled = neutralEnabled;
  }

  public void setPositiveEnabled(boolean positiveEnabled) {
    this.positiveEnabled = positiveEnabled;
  }

  protected DialogResponseListener listener;

  public void setListener(DialogResponseListener listener) {
    this.listener = listener;
  }

  @Override
  public void onResume() {
    // Runs after DialogFragment has shown the dialog in onStart, so the buttons exist. The flags
    // only ever disable a button here; none is re-enabled.
    AlertDialog d = (AlertDialog) getDialog();
    if (!positiveEnabled) d.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    if (!neutralEnabled) d.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
    if (!negativeEnabled) d.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);

    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("OK", okText);
    outState.putBoolean("CANCELABLE", cancelable);
    outState.putBoolean("NEUTRAL", neutralEnabled);
    outState.putBoolean("NEUTRAL_BTN", neutralButtonShown);
    outState.putBoolean("NEGATIVE", negativeEnabled);
    outState.putBoolean("POSITIVE", positiveEnabled);
    super.onSaveInstanceState(outState);
  }
}
