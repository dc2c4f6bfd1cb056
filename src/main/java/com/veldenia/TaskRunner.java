package com.veldenia;

import com.veldenia.BaseTask.TaskCallback;
import com.veldenia.BaseTask.TaskResult;

public class TaskRunner {

    private static TaskRunner instance;
    private final TaskDispatcher dispatcher;

    /**
     * The dispatcher decides which thread runs tasks and which thread delivers callback events.
     */
    public TaskRunner(TaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Creates the shared runner on first use, backed by a HandlerTaskDispatcher.
     */
    public static TaskRunner getInstance() {
        if (instance == null) {
            instance = new TaskRunner(new HandlerTaskDispatcher());
        }
        return instance;
    }

    private <V extends TaskResult> void dispatchProgress(final float complete, final long totalSize, final int downloadSpeed,
            final TaskCallback<V> callback) {
        dispatcher.dispatchProgress(complete, totalSize, downloadSpeed, callback);
    }

    private <V extends BaseTask.TaskResult> void dispatchError(final Exception e, final TaskCallback<V> callback) {
        dispatcher.dispatchError(e, callback);
    }

    public <V extends BaseTask.TaskResult> void dispatchSuccess(final V result, final TaskCallback<V> callback) {
        dispatcher.dispatchSuccess(result, callback);
    }

    public <V extends BaseTask.TaskResult> void dispatchStart(final TaskCallback<V> callback) {
        dispatcher.dispatchStart(callback);
    }

    /**
     * Params and the wrapped callback are set before posting, so the task sees both when it runs
     * on the dispatcher's thread.
     */
    public <T extends BaseTask.TaskParams, R extends BaseTask.TaskResult> void execute(final BaseTask<T, R> task, T params,
            final TaskCallback<R> callback) {
        task.setParams(params);
        // Wrapping sends every event the task fires through the dispatcher rather than calling the
        // caller's callback on the worker thread.
        task.setCallback(new CallbackWrapper<>(callback, this));
        dispatcher.post(new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        });
    }

    /**
     * Forwards each event to the runner's dispatch methods together with the caller's original
     * callback.
     */
    private static final class CallbackWrapper<V extends BaseTask.TaskResult> implements BaseTask.TaskCallback<V> {

        private final BaseTask.TaskCallback<V> callback;
        private final TaskRunner               runner;

        public CallbackWrapper(BaseTask.TaskCallback<V> callback, TaskRunner runner) {
            this.callback = callback;
            this.runner = runner;
        }

        @Override
        public void onStart() {
            runner.dispatchStart(callback);
        }

        @Override
        public void onProgress(final float complete, final long totalSize, final int downloadSpeeed) {
            runner.dispatchProgress(complete, totalSize, downloadSpeeed, callback);
        }

        @Override
        public void onSuccess(final V result) {
            runner.dispatchSuccess(result, callback);
        }

        @Override
        public void onError(Exception e) {
            runner.dispatchError(e, callback);
        }
    }
}
