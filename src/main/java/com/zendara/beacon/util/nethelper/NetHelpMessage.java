/*
 * Carries a request's status code, success flag and typed response data from doHndler to callBack.
 * Every field is a plain mutable property that the no-argument constructor leaves as null or
 * false.
 */
package com.zendara.beacon.util.nethelper;

import com.zendara.beacon.util.StatusCode;

/**
 * 与服务器通讯的Message封装类 .
 */
public class NetHelpMessage<T> {
	private StatusCode code;// 此次请求状态吗
	/**
	 * Stored apart from code, so callers decide whether both must agree.
	 */
	private boolean isSuccess;// 是否成功
	private T data; // 响应数据

	public NetHelpMessage() {
	}

	public NetHelpMessage(StatusCode code, boolean isSuccess, T data) {
		this.code = code;
		this.isSuccess = isSuccess;
		this.data = data;
	}

	public StatusCode getCode() {
		return code;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public T getData() {
		return data;
	}

	public void setCode(StatusCode code) {
		this.code = code;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public void setData(T data) {
		this.data = data;
	}
}
