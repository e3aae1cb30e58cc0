/*
 * Listens for day/night change notifications, applies the mode to the map style, then calls a
 * navigator helper with a true or false flag derived from that mode.
 */
package com.baidu.navisdk.ui.routeguide;

import com.baidu.navisdk.comapi.base.BNSubject;
import com.baidu.navisdk.comapi.commontool.BNDayNightChangedObserver;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;

class BNavigator$4 implements BNDayNightChangedObserver {
	final BNavigator navigator;

	BNavigator$4(BNavigator navigator) {
		this.navigator = navigator;
	}

	/*
	 * 日夜模式切换：更新地图样式，2 为日间，3 为夜间
	 */
	@Override
	public void update (BNSubject subject, int type, int what, Object arg) {
		// Notifications of any other type are ignored entirely.
		if (type == 1) {
			BNMapController.getInstance().setStyleMode(what);
			// Any mode other than 2 or 3 still sets the map style but skips the navigator call.
			if (2 == what) {
		    	BNavigator.access$5900(navigator, true);
		    } else if (3 == what) {
		    	BNavigator.access$5900(navigator, false);
		    }
		}
	}
}
