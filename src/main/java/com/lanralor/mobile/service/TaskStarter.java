/*
 * Starts a PingTask on AsyncTask's shared thread pool and skips the start while this starter's
 * previous task is still running.
 */
package com.lanralor.mobile.service;

import android.content.Context;
import android.os.AsyncTask;

import app.workorders.sync.PingListener;
import app.workorders.sync.PingTask;

public class TaskStarter {

    private Context context;
    private PingTask task;
    private PingListener listener;


    public TaskStarter(Context context, PingListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void startTask() {

        // start a new task unless one is already running
        if (task == null || task.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0) {
            task = new PingTask(context, listener);
            // Passes one null String as the task's argument.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) null);
        }
    }

}
