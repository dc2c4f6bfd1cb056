// Stand-in for the dangbei ad SDK (com.dangbei.euthenia), which is not served: the display
// callbacks of an ad container, as the app's splash ad implements them.
package com.dangbei.euthenia.manager;

public interface OnAdDisplayListener {
    void onDisplaying();

    void onFailed(Throwable throwable);

    void onFinished();

    void onClosed();

    void onTerminated();

    void onSkipped();

    void onTriggered();
}
