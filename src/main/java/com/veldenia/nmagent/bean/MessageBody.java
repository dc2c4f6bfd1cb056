/*
 * Mutable message record carrying a timestamp, action, command list, parameter, result, error
 * text, timeout and operation code. build() returns a pre-filled instance that callers adjust with
 * setters, and no field is validated.
 */
package com.veldenia.nmagent.bean;

import java.util.List;

public class MessageBody
{
	/**
	 * 时间戳，单位：ms
	 */
	private long timestamp;

	/**
	 * 动作
	 */
	private String action;

	/**
	 * 类型
	 */
	private int type;

	/**
	 * 执行命令
	 */
	private List<String> command;

	/**
	 * 参数
	 */
	private String param;

	/**
	 * 操作结果
	 * 
	 * 0:成功
	 */
	private String result;

	/**
	 * 错误信息
	 */
	private String errInfo;

	/**
	 * 超时
	 */
	private int timeout;

	/**
	 * 操作代码
	 */
	private int cmd;

	/**
	 * Kept apart from result, which build() presets to "0"; commandResult stays null until its
	 * setter runs.
	 */
	private String commandResult;

	/**
	 * Presets a new body as a success reply: empty errInfo rather than null, result "0", the
	 * current time in ms, type 1 and cmd 55. Action, command, param, timeout and commandResult
	 * keep their null or zero defaults.
	 */
	public static MessageBody build()
	{
		MessageBody messageBody = new MessageBody();
		messageBody.setErrInfo("");
		messageBody.setResult("0");
		messageBody.setTimestamp(System.currentTimeMillis());
		messageBody.setType(1);
		messageBody.setCmd(55);
		return messageBody;
	}

	public String getAction()
	{
		return action;
	}

	public int getCmd()
	{
		return cmd;
	}

	public List<String> getCommand()
	{
		return command;
	}

	public String getCommandResult()
	{
		return commandResult;
	}

	public String getErrInfo()
	{
		return errInfo;
	}

	public String getParam()
	{
		return param;
	}

	public String getResult()
	{
		return result;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public int getType()
	{
		return type;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public void setCmd(int cmd)
	{
		this.cmd = cmd;
	}

	public void setCommand(List<String> command)
	{
		// Stores the caller's list reference, so later changes to that list show through
		// getCommand().
		this.command = command;
	}

	public void setCommandResult(String commandResult)
	{
		this.commandResult = commandResult;
	}

	public void setErrInfo(String errInfo)
	{
		this.errInfo = errInfo;
	}

	public void setParam(String param)
	{
		this.param = param;
	}

	public void setResult(String result)
	{
		this.result = result;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setType(int type)
	{
		this.type = type;
	}
}
