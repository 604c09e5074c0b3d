/*
 * Stand-in for the Groundy task library (com.telly.groundy), written for this app from its
 * callers: the tasks build their results with succeeded()/failed() and add().
 */
package com.telly.groundy;

import android.os.Bundle;

/**
 * What doInBackground returns: succeeded or failed, with values the callbacks read by key.
 */
public class TaskResult {

    final boolean success;
    final Bundle data = new Bundle();

    TaskResult(boolean success) {
        this.success = success;
    }

    public TaskResult add(String key, int value) {
        data.putInt(key, value);
        return this;
    }

    public TaskResult add(String key, long value) {
        data.putLong(key, value);
        return this;
    }

    public TaskResult add(String key, String value) {
        data.putString(key, value);
        return this;
    }
}
