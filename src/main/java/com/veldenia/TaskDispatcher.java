package com.veldenia;

import com.veldenia.BaseTask.TaskCallback;
import com.veldenia.BaseTask.TaskResult;

/**
 * Separates where tasks run, through post, from where callback events are delivered, through the
 * dispatch methods.
 */
public interface TaskDispatcher {

    <V extends TaskResult> void dispatchProgress(final float complete, final long totalSize, final int downloadSpeed,
            final TaskCallback<V> callback);

    <V extends TaskResult> void dispatchSuccess(final V result, final TaskCallback<V> callback);

    <V extends TaskResult> void dispatchStart(final TaskCallback<V> callback);

    <V extends TaskResult> void dispatchError(final Exception e, final TaskCallback<V> callback);

    public void post(final Runnable runnable);
}
