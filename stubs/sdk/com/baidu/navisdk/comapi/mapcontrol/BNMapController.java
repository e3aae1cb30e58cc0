// Stand-in for the Baidu Navi SDK's com.baidu.navisdk.comapi.mapcontrol.BNMapController: no
// navigation map engine; it keeps the style mode that is set.
package com.baidu.navisdk.comapi.mapcontrol;

public class BNMapController {
    private static final BNMapController sInstance = new BNMapController();
    private int mStyleMode = 0;

    public static BNMapController getInstance() {
        return sInstance;
    }

    public void setStyleMode(int mode) {
        mStyleMode = mode;
    }
}
