/*
 * Sends one work-order completion request off the main thread and reports the outcome to the host
 * activity. newInstance stores the completed flag in the arguments, and onCreate reads it back and
 * starts SendStatusTask. The task calls completeWorkOrder on the host in the background and passes
 * the Boolean result to the Listener in onPostExecute. The fragment is retained, so a recreated
 * activity gets the result once its onAttach sets the listener again.
 */
package com.lanralor.mobile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanralor.mobile.view.WorkOrderDetailsActivity;

import java.lang.ref.WeakReference;

public class MarkCompleteFragment extends Fragment {

    private Listener listener;

    public interface Listener {
        void onSendResult(Boolean result);
    }

    public static MarkCompleteFragment newInstance(boolean completed) {
        Bundle args = new Bundle();
        args.putBoolean("sendStatus", completed);
        MarkCompleteFragment fragment = new MarkCompleteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement Listener, or this cast throws ClassCastException.
        listener = (Listener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate does not run again on rotation, so the
        // request is not sent twice.
        setRetainInstance(true);
        Bundle args = getArguments();
        // With no arguments, the task runs with false.
        boolean completed = false;
        if (args != null) {
            completed = args.getBoolean("sendStatus");
        }
        MarkCompleteFragment.SendStatusTask task = new MarkCompleteFragment.SendStatusTask(this);
        task.execute(completed);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private static class SendStatusTask extends AsyncTask<Boolean, Integer, Boolean> {

        /**
         * A weak reference, so a pending task does not keep a discarded fragment alive.
         */
        private WeakReference<MarkCompleteFragment> fragmentRef;

        SendStatusTask(MarkCompleteFragment f) {
            fragmentRef = new WeakReference<>(f);
        }

        @Override
        protected Boolean doInBackground(Boolean... completed) {
            MarkCompleteFragment thisFragment = fragmentRef.get();
            if (thisFragment == null || thisFragment.isRemoving()) {
                return false;
            }
            Boolean result = false;
            // The host must be a WorkOrderDetailsActivity. completeWorkOrder runs here on the
            // background thread.
            WorkOrderDetailsActivity activity = (WorkOrderDetailsActivity) thisFragment.getActivity();
            if (activity != null) {
                result = activity.completeWorkOrder(completed[0]);
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            MarkCompleteFragment thisFragment = fragmentRef.get();
            // Between onDetach and the next onAttach the listener is null, and the result is
            // dropped.
            if (thisFragment != null && !thisFragment.isRemoving() && thisFragment.listener != null) {
                thisFragment.listener.onSendResult(result);
            }
        }
    }
}
