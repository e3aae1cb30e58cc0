package com.zendara.beacon.activity.customerview.widget;

/**
 * Called when a WheelView's current item changes.
 */
public interface OnWheelChangedListener {
	/**
	 * Both values are item indexes and always differ. One scroll step can jump several indexes at
	 * once.
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
