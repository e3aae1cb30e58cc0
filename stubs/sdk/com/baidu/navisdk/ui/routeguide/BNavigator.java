// Stand-in for the Baidu Navi SDK's com.baidu.navisdk.ui.routeguide.BNavigator, with the static
// accessor access$5900 that src/main/java/com/baidu/navisdk/ui/routeguide/BNavigator$4.java calls.
// It must not contain anonymous classes, which would be named BNavigator$1 ... and clash with it.
package com.baidu.navisdk.ui.routeguide;

public class BNavigator {
    private boolean mDayMode = true;

    /** Sets day (true) or night (false) mode. */
    static void access$5900(BNavigator navigator, boolean day) {
        navigator.mDayMode = day;
    }
}
