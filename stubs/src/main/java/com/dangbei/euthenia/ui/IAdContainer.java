// Stand-in for the dangbei ad SDK (com.dangbei.euthenia), which is not served: a container that
// opens one ad and reports to its OnAdDisplayListener.
package com.dangbei.euthenia.ui;

import com.dangbei.euthenia.manager.OnAdDisplayListener;

public interface IAdContainer {
    void setOnAdDisplayListener(OnAdDisplayListener listener);

    void open();
}
