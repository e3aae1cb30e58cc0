// Stand-in for the Baidu Navi SDK's com.baidu.navisdk.comapi.commontool.BNDayNightChangedObserver.
package com.baidu.navisdk.comapi.commontool;

import com.baidu.navisdk.comapi.base.BNSubject;

public interface BNDayNightChangedObserver {
    void update(BNSubject subject, int type, int what, Object arg);
}
