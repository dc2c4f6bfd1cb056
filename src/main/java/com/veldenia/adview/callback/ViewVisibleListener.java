/*
 * Callbacks for showing and hiding a view, plus onKeyGrap with key codes.
 */
package com.veldenia.adview.callback;

public interface ViewVisibleListener {
    /**
     * 显示
     */
    void onShow();

    /**
     * 消失
     */
    void onHide();

    void onKeyGrap(int keyCode);
}
