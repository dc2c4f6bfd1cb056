/*
 * Serializable base for response objects, holding a result code string and its accompanying info
 * text behind plain getters and setters.
 */
package com.veldenia.base.net.http.framework;

import java.io.Serializable;

public class BaseResponse implements Serializable{
	
	protected String ret;
	
	protected String retInfo;

	public String getRet() {
		return ret;
	}

	public String getRetInfo() {
		return retInfo;
	}

	public void setRet(String ret) {
		this.ret = ret;
	}

	public void setRetInfo(String retInfo) {
		this.retInfo = retInfo;
	}

}
