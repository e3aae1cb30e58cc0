/*
 * Declares one callback receiving the clicked view, a child view, a position and an id.
 */
package com.zendara.beacon.activity.customerview;

import android.view.View;

public interface ListItemClickHelp {
	void onClick4List(View v, View child, int pos, int id);
}
