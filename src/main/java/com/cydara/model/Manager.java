package com.cydara.model;

/**
 * 基础管理类
 */
public abstract class Manager {

    // 管理模块 是否准备好了提供服务
    protected volatile boolean loaded;
    // 管理模块 是否正在初始化
    protected volatile boolean loading;

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    // 开始初始化，结果通过 callback 回调
    public abstract void load(ManagerLoadCallback callback);
}
