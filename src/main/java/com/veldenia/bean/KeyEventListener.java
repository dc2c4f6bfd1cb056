/*
 * Callback with one method that receives an Android KeyEvent for the implementer to handle.
 */
package com.veldenia.bean;

import android.view.KeyEvent;

public interface KeyEventListener {

    void onKeyEvent(KeyEvent event);
}
