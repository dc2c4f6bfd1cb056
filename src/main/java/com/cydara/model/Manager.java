package com.cydara.model;

/**
 * 基础管理类
 */
public abstract class Manager {

    // 管理模块 是否准备好了提供服务
    protected volatile boolean ready;
    // 管理模块 是否正在初始化
    protected volatile boolean loading;

    public boolean isReady() {
        return ready;
    }

    public boolean isLoading() {
        return loading;
    }
}
