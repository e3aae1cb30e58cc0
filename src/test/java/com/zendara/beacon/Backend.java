package com.zendara.beacon;

import android.content.Context;
import android.os.Looper;

import com.zendara.beacon.activity.MainActivity;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import org.junit.Assert;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import server.BackendServer;

/**
 * Starts the replacement backend on loopback for a test, points the app's server setting at it, and
 * runs the main looper until an answer has arrived.
 */
public final class Backend {

    private static BackendServer server;

    /**
     * Starts a backend for a test; a main screen left running by an earlier test is stopped first,
     * so that its threads and scans can't reach this one.
     */
    public static BackendServer start() {
        MainActivity main = MainActivity.mainActivity;
        // A main screen that never set mBleManger is only dropped, not cleaned.
        if (main != null && ReflectionHelpers.getField(main, "mBleManger") != null) {
            main.cleanAppData();
        }
        MainActivity.mainActivity = null;
        // Port 0 lets the system pick a free port, so tests never collide on a fixed one.
        server = BackendServer.start(0);
        // Every server setting points at the same loopback url, whichever one the app picks.
        NetServiceHelper.serverMainland = server.getUrl();
        NetServiceHelper.serverAbroad = server.getUrl();
        NetServiceHelper.serverHost = server.getUrl();
        // Clears the previous test's login, so each test must sign up and log in itself.
        NetServiceHelper.userName = "";
        NetServiceHelper.userPwd = "";
        NetServiceHelper.userId = -1;
        NetServiceHelper.isJPushIDSend2Server = false;
        return server;
    }

    public static void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Signs a phone up and logs it in as the login screen does, leaving NetServiceHelper's login
     * fields set; returns the user's id.
     */
    public static int login(Context ct, String phone) {
        Answer signup = new Answer();
        NetServiceHelper.sendSignupViaHttp(ct, phone, phone, phone, signup);
        signup.await(); // Volley runs requests in parallel: the login must not overtake it
        NetServiceHelper.userName = phone;
        NetServiceHelper.userPwd = phone;
        Answer login = new Answer();
        NetServiceHelper.sendJPushRegstration(ct, login, "reg-" + phone);
        // The registration answer carries the user's id under usr_id. A missing id throws here on
        // unboxing.
        NetServiceHelper.userId = (Integer) ((Map) login.await().obj).get("usr_id");
        return NetServiceHelper.userId;
    }

    /** Keeps what a NetServiceHelper call answers. */
    public static class Answer implements NetServiceHelper.asyHttpResponseCallback {
        public int type;
        public Object obj;
        private boolean done;

        @Override
        public void callBack(int res, Object callObj) {
            type = res;
            obj = callObj;
            done = true;
        }

        public Answer await() {
            waitFor(() -> done);
            return this;
        }
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds, for
     * at most ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) {
        // Deadline taken from nanoTime, which does not jump with the wall clock. 10_000_000_000 ns
        // is ten seconds.
        long end = System.nanoTime() + 10_000_000_000L;
        try {
            while (System.nanoTime() < end) {
                // Moves the paused looper's clock 10 ms and runs what is due. The 10 ms sleep
                // below lets real network threads progress, so both clocks stay close.
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // An exception from the condition, or an interrupt, fails the test instead of being
            // retried.
            throw new AssertionError(e);
        }
        Assert.fail("timed out waiting for the app");
    }
}
