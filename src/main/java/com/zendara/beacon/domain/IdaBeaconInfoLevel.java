package com.zendara.beacon.domain;

/**
 * Alert level of a beacon, from ordinary to alarm.
 */
public enum IdaBeaconInfoLevel {
	NORMAL, //正常
	WARING, //丢失
	SOS, //报警
}
