/*
 * Tracks dialog fragments by the integer in their "ID" argument and shows them through a
 * FragmentManager under the tag "dialog-" plus that ID, remembering the last tag in prevTag. When
 * a commit or show throws IllegalStateException, the removal is parked in removeQueue via
 * putFragment or the show is flagged with showOnResume, and processQueues replays both later.
 * saveState writes flags, requested ID, tag and queues into a Bundle that the constructor or
 * restoreState reads back, so dialogs survive activity recreation. A dialog must be registered or
 * set before showDialog can show it.
 */
package com.lanralor.mobile.util;

import android.os.Bundle;

import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanralor.mobile.fragment.AlertDialogFragment;
import com.lanralor.mobile.fragment.DialogResponseListener;

/**
 * Helper class for displaying dialogs and safely adding/removing dialogs from an activity
 */
public class DialogHelper {
    private DialogResponseListener callback;
    private boolean showOnResume;
    private FragmentManager fragmentManager;
    private int requestedDialog;
    private SparseArrayCompat<DialogFragment> dialogs = new SparseArrayCompat<>();
    /**
     * Tag of the dialog most recently shown; dismissPrevDialog and showDialog use it to find the
     * fragment to remove.
     */
    private String prevTag = "";
    private Bundle removeQueue;
    private Bundle addQueue;
    private boolean removeOnResume;

    public DialogHelper(FragmentManager fragmentManager, Bundle bundle, DialogResponseListener dialogResponseListener) {
        this.fragmentManager = fragmentManager;
        this.callback = dialogResponseListener;
        Bundle bundle2 = new Bundle();
        this.addQueue = bundle2;
        this.removeQueue = bundle2;
        if (bundle != null) {
            this.showOnResume = bundle.getBoolean("SHOW_DIALOG_ON_RESUME");
            this.removeOnResume = bundle.getBoolean("REMOVE_DIALOG_ON_RESUME");
            this.requestedDialog = bundle.getInt("REQUESTED_DIALOG");
            this.prevTag = bundle.getString("PREV_TAG");
            this.removeQueue = bundle.getBundle("REMOVE_QUEUE");
            this.addQueue = bundle.getBundle("ADD_QUEUE");
            try {
                // A fragment restored by the framework has lost its listener, so the dialog under
                // the saved tag gets the callback again; a non-AlertDialogFragment there is
                // skipped through the ClassCastException catch.
                AlertDialogFragment alertDialogFragment = (AlertDialogFragment) this.fragmentManager.findFragmentByTag(this.prevTag);
                if (alertDialogFragment != null) {
                    alertDialogFragment.setListener(dialogResponseListener);
                }
            } catch (ClassCastException ignored) {
            }
        }
    }

    public void registerDialog(DialogFragment dialogFragment) {
        // Bundle.getInt yields 0 when the arguments have no "ID" entry.
        int id = dialogFragment.getArguments().getInt("ID");
        // An instance already in the FragmentManager, such as one restored after recreation, wins
        // over the passed one, so the helper controls the dialog actually on screen.
        DialogFragment dialogFragment2 = (DialogFragment) this.fragmentManager.findFragmentByTag("dialog-" + id);
        if (dialogFragment2 != null) {
            this.dialogs.put(id, dialogFragment2);
        } else {
            this.dialogs.put(id, dialogFragment);
        }
    }

    public DialogFragment getDialog(int id) {
        return this.dialogs.get(id);
    }

    public void restoreState(Bundle bundle) {
        this.showOnResume = bundle.getBoolean("SHOW_DIALOG_ON_RESUME");
        this.removeOnResume = bundle.getBoolean("REMOVE_DIALOG_ON_RESUME");
        this.requestedDialog = bundle.getInt("REQUESTED_DIALOG");
        this.prevTag = bundle.getString("PREV_TAG");
        this.removeQueue = bundle.getBundle("REMOVE_QUEUE");
        this.addQueue = bundle.getBundle("ADD_QUEUE");
    }

    public void processQueues() {
        // A show deferred by an IllegalStateException is retried here, and the flag is cleared so
        // it runs once.
        if (this.showOnResume) {
            showDialog(this.requestedDialog);
            this.showOnResume = false;
        }
        FragmentManager fragmentManager = this.fragmentManager;
        if (fragmentManager != null && this.removeQueue.size() > 0) {
            for (String key : this.removeQueue.keySet()) {
                try {
                    // getFragment reads back a fragment stored by putFragment under the same key,
                    // letting a removal that failed while state was saved complete now.
                    Fragment fragment = fragmentManager.getFragment(this.removeQueue, key);
                    if (fragment != null) {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.remove(fragment);
                        transaction.commit();
                    }
                    this.removeQueue.remove(key);
                    this.addQueue.remove(key);
                } catch (IllegalStateException | NullPointerException ignored) {
                }
            }
        }
    }

    public void saveState(Bundle bundle) {
        bundle.putBoolean("REMOVE_DIALOG_ON_RESUME", this.removeOnResume);
        bundle.putBoolean("SHOW_DIALOG_ON_RESUME", this.showOnResume);
        bundle.putInt("REQUESTED_DIALOG", this.requestedDialog);
        bundle.putString("PREV_TAG", this.prevTag);
        bundle.putBundle("REMOVE_QUEUE", this.removeQueue);
        bundle.putBundle("ADD_QUEUE", this.addQueue);
    }

    public void dismissPrevDialog() {
        DialogFragment dialogFragment = (DialogFragment) this.fragmentManager.findFragmentByTag(this.prevTag);
        if (dialogFragment != null) {
            try {
                FragmentTransaction transaction = this.fragmentManager.beginTransaction();
                transaction.remove(dialogFragment);
                transaction.commit();
            } catch (IllegalStateException ignored) {
                // State already saved: queue the dialog for removal on resume
                this.fragmentManager.putFragment(this.removeQueue, this.prevTag, dialogFragment);
            }
        }
        // Clearing the flag keeps processQueues from later reshowing a dialog that was just
        // dismissed.
        this.showOnResume = false;
    }

    public DialogHelper setDialog(DialogFragment dialogFragment) {
        int id = dialogFragment.getArguments().getInt("ID");
        // Unlike registerDialog, any dialog already held for the ID is replaced outright;
        // returning this allows setDialog(d).showRequestedDialog().
        this.dialogs.remove(id);
        this.dialogs.put(id, dialogFragment);
        this.requestedDialog = id;
        return this;
    }

    public void showRequestedDialog() {
        showDialog(this.requestedDialog);
    }

    public void showDialog(int id) {
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        Fragment previous = this.fragmentManager.findFragmentByTag(this.prevTag);
        DialogFragment dialog = this.dialogs.get(id);
        this.requestedDialog = id;
        if (previous != null) {
            try {
                // The previous dialog is kept when it is the very one being shown, avoiding a
                // remove and re-add.
                if (!previous.equals(dialog)) {
                    transaction.remove(previous);
                    transaction.commit();
                }
            } catch (IllegalStateException ignored) {
                this.fragmentManager.putFragment(this.removeQueue, this.prevTag, previous);
            }
        }
        if (dialog != null) {
            // prevTag moves to the new dialog before showing, so a later dismiss or queued removal
            // targets it even if show fails.
            this.prevTag = "dialog-" + dialog.getArguments().getInt("ID");
            try {
                try {
                    // Flushes the removal just committed so the old fragment is gone before show
                    // adds one, possibly under the same tag.
                    this.fragmentManager.executePendingTransactions();
                } catch (NullPointerException ignored) {
                }
                if (!dialog.isAdded()) {
                    dialog.show(this.fragmentManager, this.prevTag);
                }
            } catch (IllegalStateException ignored) {
                // Cannot show now: retry when the activity resumes
                this.showOnResume = true;
            }
        }
    }
}
