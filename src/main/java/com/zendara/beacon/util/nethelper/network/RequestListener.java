package com.zendara.beacon.util.nethelper.network;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * volly 封装.
 */
public interface RequestListener {
	//成功返回String数据
	public void successCallBack(String tag, String response);
	//失败返回的报错信息
	public void errCallBack(String tag, VolleyError error);
	//返回JSON数据
	public void jsonCallBack(String tag, JSONObject jsonData);
}
