// Stand-in for the Baidu Map SDK's com.baidu.mapapi.map.Overlay.
package com.baidu.mapapi.map;

import android.os.Bundle;

public abstract class Overlay {
    Bundle mExtraInfo;

    public Bundle getExtraInfo() {
        return mExtraInfo;
    }
}
