/*
 * Stand-in for the Groundy task library (com.telly.groundy), written for this app from its
 * callers: task/NotificationTask and the three tasks that extend it.
 */
package com.telly.groundy;

import android.content.Context;
import android.os.Bundle;

import com.telly.groundy.annotations.OnProgress;

/**
 * A job run by GroundyService. It is created on the main thread, then doInBackground runs on
 * the service's worker thread.
 */
public abstract class GroundyTask {

    /** Progress key of the bundle that @OnProgress callbacks read. */
    public static final String KEY_PROGRESS = "com.telly.groundy.key.PROGRESS";
    /** Error message key of a task that threw out of doInBackground. */
    public static final String KEY_ERROR = "com.telly.groundy.key.ERROR";

    private Context context;
    private int startId;
    private Bundle args;
    TaskHandler taskHandler;

    void init(Context context, int startId, Bundle args, TaskHandler handler) {
        this.context = context;
        this.startId = startId;
        this.args = args;
        this.taskHandler = handler;
    }

    protected abstract TaskResult doInBackground();

    /** The service that runs the task. */
    public Context getContext() {
        return context;
    }

    /** The service's start id for this task, distinct for each queued task. */
    public int getStartId() {
        return startId;
    }

    /** The arguments given with Groundy.arg. */
    public Bundle getArgs() {
        return args;
    }

    public int getIntArg(String key) {
        return args.getInt(key);
    }

    public long getLongArg(String key) {
        return args.getLong(key);
    }

    public boolean getBooleanArg(String key) {
        return args.getBoolean(key);
    }

    public String getStringArg(String key) {
        return args.getString(key);
    }

    public String getStringArg(String key, String defaultValue) {
        return args.getString(key, defaultValue);
    }

    protected TaskResult succeeded() {
        return new TaskResult(true);
    }

    protected TaskResult failed() {
        return new TaskResult(false);
    }

    /**
     * Sends data plus progress (under KEY_PROGRESS) to the @OnProgress callbacks on the main
     * thread. May be called from any thread.
     */
    public void updateProgress(int progress, Bundle data) {
        Bundle values = new Bundle(data);
        values.putInt(KEY_PROGRESS, progress);
        taskHandler.post(OnProgress.class, values);
    }

    /** Called through TaskHandler.pushtoBackground; does nothing unless overridden. */
    public void pushToForeground(boolean isPushToForeground) {
    }

    /** Called on the main thread when the service is destroyed while this task still runs. */
    public void onServiceDestroy() {
    }
}
