package com.zendara.beacon.util.nethelper;

/**
 * 网络请求封装接口 .
 */
public interface NetHelpInterface {
	 //做数据处理并返回一个NetHelpMessage 对象
	public NetHelpMessage doHndler();
	//返回结果并进行UI处理此方法由handler回调 可对控件进行操作 
	public void callBack(NetHelpMessage netMessage);
}
