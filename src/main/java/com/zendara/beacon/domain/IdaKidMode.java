package com.zendara.beacon.domain;

/**
 * How a child is being watched.
 */
public enum IdaKidMode {
	LOCAL, // Under Care
    REMOTE, // Being Care
    NO_KEEPER, // NO Keeper
    SOS, // get SOS
}
