/*
 * Mutable holder pairing an alarm code with a result string and a failure reason, with nothing
 * beyond plain getters and setters.
 */
package com.veldenia.nmagent.bean;

/**
 * 告警信息
 */
public class AlarmInfo
{

	/**
	 * 告警字段
	 */
	private String code;

	/**
	 * 结果
	 */
	private String ret;

	/**
	 * 失败具体原因
	 */
	private String retInfo;

	public String getCode()
	{
		return code;
	}

	public String getRet()
	{
		return ret;
	}

	public String getRetInfo()
	{
		return retInfo;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public void setRet(String ret)
	{
		this.ret = ret;
	}

	public void setRetInfo(String retInfo)
	{
		this.retInfo = retInfo;
	}

}
