package com.zendara.beacon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.zendara.beacon.activity.LoginActivity;
import com.zendara.beacon.activity.MainActivity;
import com.zendara.beacon.service.sos.AppStatusService;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the device's part for a test: the system's connectivity broadcast, a phone with Bluetooth
 * LE, and a start of the app from its launcher with a stored login.
 */
public final class AppDriver {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The phone's part: it is on the network with background data on, gives the sticky broadcast
     * that the system sends a receiver of connectivity changes, has Bluetooth LE, and binds the
     * app's status service when a screen asks.
     */
    public static void startDevice() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        // The broadcast is sticky, so a receiver registered later still gets it on registration,
        // as on a device.
        app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the broadcast now to receivers that are already registered.
        ShadowLooper.idleMainLooper();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Bound screens receive this running service's binder instead of going through a real
        // bind.
        AppStatusService service = Robolectric.setupService(AppStatusService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AppStatusService.class), service.onBind(null));
        // Drops any main screen kept from an earlier start, so nothing reads a stale one.
        MainActivity.mainActivity = null;
    }

    /**
     * Signs up and logs in a phone with the backend, keeps the login as the login screen does, and
     * starts the app from its launcher, which goes on to the main screen.
     */
    public static MainActivity startLoggedIn(String phone) {
        Backend.login(app(), phone);
        // Stored as the login screen stores it, with the id set by the backend login above.
        app().getSharedPreferences(ConstantTable.SPNAME_LOGIN_INFO, Context.MODE_PRIVATE).edit()
                .putString("name", phone).putInt("id", NetServiceHelper.userId).putBoolean("first", false).commit();
        app().getSharedPreferences("JPUSH_2SERVER", Context.MODE_PRIVATE).edit().putBoolean("to", true).commit();
        // Runs after the stored login is written, so the launcher screen finds that login when it
        // is created.
        startDevice();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The launcher screen hands over by intent, and that intent is what starts the main
        // screen.
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }
}
