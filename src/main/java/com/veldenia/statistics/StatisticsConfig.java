/*
 * Holds one public, mutable static flag, CATCHE_EXCEPTION, defaulting to true.
 */
package com.veldenia.statistics;

public class StatisticsConfig {

    //是否需要捕获处理崩溃数据
    public static boolean CATCHE_EXCEPTION = true;

}
