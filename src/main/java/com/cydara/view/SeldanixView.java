/*
 * Base type for overlay views that the host can hide.
 */
package com.cydara.view;

public abstract class SeldanixView {
    /**
     * 隐藏该视图
     */
    public abstract void hide();
}
