/*
 * Stand-in for the Groundy task library (com.telly.groundy), written for this app from its
 * callers: Groundy.queueUsing starts it, and MediaUtils looks for it among the running services.
 */
package com.telly.groundy;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnSuccess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the queued tasks one after another on a worker thread, and stops itself once no task is
 * left.
 */
public class GroundyService extends Service {

    static final String EXTRA_TASK = "com.telly.groundy.extra.TASK";
    static final String EXTRA_ARGS = "com.telly.groundy.extra.ARGS";
    static final String EXTRA_ID = "com.telly.groundy.extra.TASK_ID";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Tasks queued or running; touched on the main thread only. */
    private final List<GroundyTask> tasks = new ArrayList<GroundyTask>();
    private int lastStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        final int id = intent.getIntExtra(EXTRA_ID, 0);
        final TaskHandler handler = TaskHandler.get(id);
        final GroundyTask task;
        try {
            // Created here on the main thread: the tasks make Handlers in their fields.
            task = (GroundyTask) Class.forName(intent.getStringExtra(EXTRA_TASK))
                    .getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Bundle args = intent.getBundleExtra(EXTRA_ARGS);
        task.init(this, startId, args, handler);
        handler.setTask(task);
        tasks.add(task);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                TaskResult result;
                try {
                    result = task.doInBackground();
                } catch (Throwable t) {
                    result = task.failed().add(GroundyTask.KEY_ERROR, t.getMessage());
                }
                handler.post(result.success ? OnSuccess.class : OnFailure.class, result.data);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finished(task, id);
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    private void finished(GroundyTask task, int id) {
        TaskHandler.remove(id);
        if (tasks.remove(task) && tasks.isEmpty())
            stopSelf(lastStartId);
    }

    @Override
    public void onDestroy() {
        for (GroundyTask task : tasks)
            task.onServiceDestroy();
        tasks.clear();
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
