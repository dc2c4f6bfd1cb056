/*
 * Callback with one method that receives a single string result.
 */
package com.veldenia.nmagent.callback;

public interface StringCallback2 {

    void onResult(String point);
}
