package com.veldenia;

import android.os.Handler;
import android.os.Looper;

import com.veldenia.BaseTask.TaskCallback;
import com.veldenia.BaseTask.TaskResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks on a cached thread pool and delivers every callback event on the main looper.
 */
public class HandlerTaskDispatcher implements TaskDispatcher {

    /**
     * Main-thread posts keep callback events in the order they were dispatched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The cached pool starts a thread per concurrent task and reuses idle ones.
     */
    ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public <V extends TaskResult> void dispatchProgress(final float complete, final long totalSize, final int downloadSpeed,
            final TaskCallback<V> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(complete, totalSize, downloadSpeed);
            }
        });
    }

    @Override
    public <V extends TaskResult> void dispatchSuccess(final V result, final TaskCallback<V> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    @Override
    public <V extends TaskResult> void dispatchStart(final TaskCallback<V> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });
    }

    @Override
    public <V extends TaskResult> void dispatchError(final Exception e, final TaskCallback<V> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(e);
            }
        });
    }

    @Override
    public void post(final Runnable runnable) {
        executor.execute(runnable);
    }
}
