/*
 * Stand-in for the Groundy task library (com.telly.groundy), written for this app from its
 * callers: the three task screens queue their tasks with create().callback().arg().queueUsing().
 */
package com.telly.groundy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a task request: the task class, its callback objects and its arguments.
 */
public class Groundy {

    private final Class<? extends GroundyTask> taskClass;
    private final List<Object> callbacks = new ArrayList<Object>();
    private final Bundle args = new Bundle();

    private Groundy(Class<? extends GroundyTask> taskClass) {
        this.taskClass = taskClass;
    }

    public static Groundy create(Class<? extends GroundyTask> taskClass) {
        return new Groundy(taskClass);
    }

    /** An object whose @OnProgress/@OnSuccess/@OnFailure methods receive the task's events. */
    public Groundy callback(Object callback) {
        callbacks.add(callback);
        return this;
    }

    public Groundy arg(String key, String value) {
        args.putString(key, value);
        return this;
    }

    public Groundy arg(String key, int value) {
        args.putInt(key, value);
        return this;
    }

    public Groundy arg(String key, long value) {
        args.putLong(key, value);
        return this;
    }

    public Groundy arg(String key, boolean value) {
        args.putBoolean(key, value);
        return this;
    }

    public Groundy arg(String key, Serializable value) {
        args.putSerializable(key, value);
        return this;
    }

    /** Starts GroundyService on the task; the tasks of one service run one after another. */
    public TaskHandler queueUsing(Context context) {
        TaskHandler handler = new TaskHandler(taskClass, callbacks);
        Intent intent = new Intent(context, GroundyService.class)
                .putExtra(GroundyService.EXTRA_TASK, taskClass.getName())
                .putExtra(GroundyService.EXTRA_ARGS, args)
                .putExtra(GroundyService.EXTRA_ID, handler.id);
        context.startService(intent);
        return handler;
    }
}
