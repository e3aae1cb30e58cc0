/*
 * Declares a single no-argument onClick callback for callers to implement.
 */
package com.zendara.beacon.activity.customerview;

public interface DialogClickHelp {
	public void onClick();
}
