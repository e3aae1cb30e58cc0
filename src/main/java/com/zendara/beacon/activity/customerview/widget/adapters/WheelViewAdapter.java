package com.zendara.beacon.activity.customerview.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * The items a WheelView shows.
 */
public interface WheelViewAdapter {
	/**
	 * Zero makes WheelView draw no items and ignore touches.
	 */
	int getItemsCount();

	/** The view of item index; convertView is an earlier view of this adapter to reuse, or null. */
	View getItem(int index, View convertView, ViewGroup parent);
}
