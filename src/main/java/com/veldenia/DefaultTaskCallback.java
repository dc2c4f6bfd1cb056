package com.veldenia;

import com.veldenia.BaseTask.TaskCallback;

/**
 * Every event is a no-op; subclass it and override only the events you need.
 */
public class DefaultTaskCallback<R> implements TaskCallback<R> {

    @Override
    public void onStart() {

    }

    @Override
    public void onProgress(float complete, long totalSize, int downloadSpeed) {

    }

    @Override
    public void onSuccess(R result) {

    }

    @Override
    public void onError(Exception e) {

    }
}
