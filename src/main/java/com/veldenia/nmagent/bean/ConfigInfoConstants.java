/*
 * Names the interval_ask setting key and gives 60 as its fallback value.
 */
package com.veldenia.nmagent.bean;

public class ConfigInfoConstants
{
	/** 向服务器询问本地配置信息的循环间隔 **/
	public static final String INTERVAL_ASK = "interval_ask";

	public static final int INTERVAL_ASK_DEFAULT = 60;
}
