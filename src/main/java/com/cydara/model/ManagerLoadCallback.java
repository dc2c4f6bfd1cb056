/*
 * Receives a manager's load outcome as one success flag.
 */
package com.cydara.model;

/**
 * 管理类初始化结果 回调
 */
public interface ManagerLoadCallback {

    void onLoadResult(boolean ok);
}
