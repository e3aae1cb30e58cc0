package com.zendara.beacon.util;

/**
 * The common status code
 */
public enum StatusCode {
    /**失败**/
    Failure(-1),
    /**成功**/
    Normal(0),
    /**网络连接错误**/
    NetWorkConnectionErr(1),
    /**数据操作错误**/
    DAOErr(3),
    /**验证错误**/
    ValidateErr(4),
    /**蓝牙未连接**/
    BluetoothNoConnect(5),
    /**蓝牙连接错误**/
    BluetoothConnectErr(6),
    /**蓝牙已连接**/
    BluetoothConnect(7),
    /**蓝牙正在连接**/
    BluetoothConnecting(8),
    /**WIFI**/
    WIFI(9),
    /**移动网络**/
    MOBILE(10),
	/**登录异常**/
	LoginErr(11),
	/**系统菜单查询**/
	QueryMenuErr(12),
	/**打印机连接异常**/
	PrintConnectErr(13),
	/**打印机打印异常**/
	PrintErr(14);




	/**
	 * Codes are not continuous: 2 is unused. Because enum constants are shared singletons, setCode
	 * changes the code for the whole app.
	 */
	private int code;

	private StatusCode(int code) {
		this.code = code;
	}

	/**
	 * set error code
	 * @param code
	 */
	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * get error code
	 * @return
	 */
	public int getCode() {
		return code;
	}
}
