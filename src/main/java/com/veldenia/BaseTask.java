package com.veldenia;

/**
 * The params and callback must be set before execute(); onExecute receives exactly the params
 * stored at that point.
 */
public abstract class BaseTask<Q extends BaseTask.TaskParams, P extends BaseTask.TaskResult> {

    private Q      params;
    private TaskCallback<P> callback;

    public TaskCallback<P> getCallback() {
        return callback;
    }

    public void setParams(Q params) {
        this.params = params;
    }

    public void setCallback(TaskCallback<P> callback) {
        this.callback = callback;
    }

    /**
     * Package-private, so only code in com.veldenia, such as TaskRunner, can start a task.
     */
    void execute() {
        onExecute(params);
    }

    protected abstract void onExecute(Q params);

    public static interface TaskCallback<R> {

        public void onStart();

        public void onProgress(float complete, long totalSize, int downloadSpeed);

        public void onSuccess(R result);

        public void onError(Exception e);
    }

    public static interface TaskParams {

    }

    public static interface TaskResult {

    }
}
