package com.misavik.vmatch_player.sdk;

/**
 * 定义一个接口来给忽略混淆使用
 *
 */

public interface DontObfuscateInterface {
}
