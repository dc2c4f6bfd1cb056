package com.veldenia.bean.nms.request;

import com.veldenia.base.net.http.framework.ParamsProvider;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Form fields sent with a log-file upload (YNMPostManager.postLogInfo): the box serial number,
 * the alarm event code the log belongs to and the log type.
 */
public class LogInfo extends ParamsProvider implements Serializable {

	private String serialNumber;
	private String code;
	private String type;

	@Override
	public Map<String, String> getParamsMap() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("serialNumber", serialNumber);
		param.put("code", code);
		param.put("type", type);
		return param;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
