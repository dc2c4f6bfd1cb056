/*
 * Response bean for a link code: an int exptime, an id, a URL and a verify code, each read and
 * written through a plain getter and setter on top of BaseResponse.
 */
package com.veldenia.bean.portal.response;

import com.veldenia.base.net.http.framework.BaseResponse;

public class LinkCodeInfo extends BaseResponse{
	/**
	 * A primitive int, so it stays 0 until setExptime is called.
	 */
	private int exptime;
	private String id;
	private String url;
	private String verifyCode;

	public int getExptime() {
		return exptime;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public String getVerifyCode() {
		return verifyCode;
	}

	public void setExptime(int exptime) {
		this.exptime = exptime;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setVerifyCode(String verifyCode) {
		this.verifyCode = verifyCode;
	}
	
	
}
