// Stand-in for the Baidu Map SDK's com.baidu.mapapi.SDKInitializer (the real SDK is not on Maven Central).
package com.baidu.mapapi;

import android.content.Context;

/**
 * The real initializer loads the native map engine and checks the API key; this stand-in has no
 * engine and only keeps the application context.
 */
public class SDKInitializer {
    private static Context sContext = null;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }
}
