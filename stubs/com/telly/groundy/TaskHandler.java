/*
 * Stand-in for the Groundy task library (com.telly.groundy), written for this app from its
 * callers: the task screens keep the handler that queueUsing returns.
 */
package com.telly.groundy;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnProgress;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The caller's link to one queued task: its callback objects and, once GroundyService has
 * created it, the task itself. Callbacks are called by reflection on the main thread.
 */
public class TaskHandler {

    /** Handlers of queued tasks by task id; the service and the callers share the process. */
    private static final Map<Integer, TaskHandler> handlers = new HashMap<Integer, TaskHandler>();
    private static int lastId = 0;

    final int id;
    private final Class<? extends GroundyTask> taskClass;
    private final List<Object> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GroundyTask task;
    private Boolean pendingPush;

    TaskHandler(Class<? extends GroundyTask> taskClass, List<Object> callbacks) {
        this.taskClass = taskClass;
        this.callbacks = new ArrayList<Object>(callbacks);
        synchronized (handlers) {
            id = ++lastId;
            handlers.put(id, this);
        }
    }

    static TaskHandler get(int id) {
        synchronized (handlers) {
            return handlers.get(id);
        }
    }

    static void remove(int id) {
        synchronized (handlers) {
            handlers.remove(id);
        }
    }

    /** Called by the service once it has created the task; applies an earlier push. */
    void setTask(GroundyTask task) {
        this.task = task;
        if (pendingPush != null)
            task.pushToForeground(pendingPush);
    }

    /** No callback is called for this task from now on. */
    public void clearCallbacks() {
        callbacks.clear();
    }

    /** Hands on to the task's pushToForeground (later, if the task is not created yet). */
    public void pushtoBackground(Context context, boolean isPushToForeground) {
        if (task == null)
            pendingPush = isPushToForeground;
        else
            task.pushToForeground(isPushToForeground);
    }

    /** Calls on the main thread the callbacks annotated with event (OnProgress/OnSuccess/...). */
    void post(final Class<? extends Annotation> event, final Bundle values) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(event, values);
            }
        });
    }

    private void deliver(Class<? extends Annotation> event, Bundle values) {
        for (Object callback : new ArrayList<Object>(callbacks)) {
            for (Method method : callback.getClass().getDeclaredMethods()) {
                Annotation annotation = method.getAnnotation(event);
                if (annotation != null && handles(annotation)) {
                    invoke(callback, method, values);
                }
            }
        }
    }

    private boolean handles(Annotation annotation) {
        Class<?>[] tasks;
        if (annotation instanceof OnProgress)
            tasks = ((OnProgress) annotation).value();
        else if (annotation instanceof OnSuccess)
            tasks = ((OnSuccess) annotation).value();
        else
            tasks = ((OnFailure) annotation).value();
        for (Class<?> c : tasks) {
            if (c == taskClass)
                return true;
        }
        return false;
    }

    /** Fills each @Param from values; an absent key gives 0, false or null by parameter type. */
    private static void invoke(Object callback, Method method, Bundle values) {
        Class<?>[] types = method.getParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        Object[] params = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String key = null;
            for (Annotation a : annotations[i]) {
                if (a instanceof Param)
                    key = ((Param) a).value();
            }
            Object value = key == null ? null : values.get(key);
            if (value == null && types[i] == int.class)
                value = 0;
            else if (value == null && types[i] == long.class)
                value = 0L;
            else if (value == null && types[i] == boolean.class)
                value = false;
            params[i] = value;
        }
        try {
            method.setAccessible(true);
            method.invoke(callback, params);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
