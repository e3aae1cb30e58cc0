package com.zendara.beacon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zendara.beacon.AppDriver;
import com.zendara.beacon.Backend;
import com.zendara.beacon.R;
import com.zendara.beacon.domain.IdaDeviceInfo;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the tests of the kid, keeper, device and settings screens share: a keeper's kids on the
 * backend, the app started logged in, and the user's moves from screen to screen.
 */
final class ManagementScreens {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ManagementScreens() {
    }

    /** The logged-in keeper adds a kid (with a tag when mac is not null); returns its id. */
    static int addKid(String name, String relation, String mac) {
        IdaKidInfo kid = new IdaKidInfo();
        kid.setName(name);
        kid.setRelation(relation);
        Backend.Answer add = new Backend.Answer();
        NetServiceHelper.sendUpdateKid(AppDriver.app(), "", kid, "a", add);
        // The backend answers the new kid's id under "kid_id". It is set on the kid before the tag
        // is bound, because the tag carries this same kid object.
        kid.setId((Integer) ((Map) add.await().obj).get("kid_id"));
        if (mac != null) {
            IdaDeviceInfo tag = new IdaDeviceInfo(-1, mac, "tag " + name);
            tag.setBindingKid(kid);
            Backend.Answer bind = new Backend.Answer();
            NetServiceHelper.sendCreateMyDeviceRequest(AppDriver.app(), bind, tag);
            // The device answer spells its key "code", while the keeper answer below spells it
            // "Code". Each check must use the key its own answer uses.
            assertEquals(1, ((Map) bind.await().obj).get("code"));
        }
        return kid.getId();
    }

    /** The logged-in keeper shares a kid with another phone. */
    static void addKeeper(int kidId, String phone, String relation, boolean primary) {
        Backend.Answer add = new Backend.Answer();
        NetServiceHelper.updateKeeper(AppDriver.app(), add, kidId, phone, "a", relation,
                primary ? NetServiceHelper.MODEL_KID_METHOD_UPDATE_KEEPER_PRI
                        : NetServiceHelper.MODEL_KID_METHOD_UPDATE_KEEPER_AUTH);
        assertEquals(1, ((Map) add.await().obj).get("Code"));
    }

    /** Starts the app logged in and waits until the main screen holds the server's kids. */
    static MainActivity start(String phone, int kids) {
        MainActivity main = AppDriver.startLoggedIn(phone);
        // Returns only once the main screen's list has exactly the given number of kids. Passing
        // the wrong count makes waitFor wait for a state that never comes.
        Backend.waitFor(() -> main.getKidsOfMine().size() == kids);
        return main;
    }

    /** Stops the main screen's threads when the app has not closed them itself. */
    static void stop(MainActivity main) {
        // cleanAppData runs only while mBleManger still holds a value. The field is read by
        // reflection, so a rename there breaks this check silently.
        if (main != null && ReflectionHelpers.getField(main, "mBleManger") != null) {
            main.cleanAppData();
        }
    }

    /** The kids the backend now lists as the logged-in keeper's own. */
    @SuppressWarnings("unchecked")
    static List<IdaKidInfo> kidsOnServer() {
        Backend.Answer list = new Backend.Answer();
        NetServiceHelper.getKidList(AppDriver.app(), list);
        // The cast requires the answer to be a HashMap whose "mykid" entry is a list of kids. Any
        // other answer ends in a ClassCastException.
        return (List<IdaKidInfo>) ((HashMap) list.await().obj).get("mykid");
    }

    /**
     * Returns the first kid on the server with exactly this name, or null when none has it. A null
     * name throws.
     */
    static IdaKidInfo kidOnServer(String name) {
        for (IdaKidInfo kid : kidsOnServer()) {
            if (name.equals(kid.getName())) {
                return kid;
            }
        }
        return null;
    }

    /** The screen that from opened last, built from the intent as the system does. */
    static <T extends Activity> T open(Activity from, Class<T> screen) {
        // getNextStartedActivity takes the intent off the queue, so a second call sees the next
        // one or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // setup() carries the screen through create, start and resume, as a launch would.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** A drawer entry of the main screen is tapped. */
    static <T extends Activity> T openFromDrawer(MainActivity main, int item, Class<T> screen) {
        main.findViewById(item).performClick();
        return open(main, screen);
    }

    /** The user answers OK in the confirmation dialog shown last. */
    static void confirm() {
        // The first idle lets a dialog posted to the main looper appear. The second runs whatever
        // the OK handler posts.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no confirmation shown", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The row at position of a list screen, laid out as shown. */
    static View row(ListView list, int position) {
        ShadowLooper.idleMainLooper();
        // getChildAt counts only the laid-out children. Position 5 with the first visible at 3 is
        // child 2, and a row scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A finger swipes the row sideways, then taps the delete button it brings up. */
    static void swipeDelete(ListView list, int position) {
        View r = row(list, position);
        // The vertical middle of the row, in the list's own coordinates, since getTop and
        // getBottom are relative to the list.
        float y = (r.getTop() + r.getBottom()) / 2f;
        // A leftward drag from x 300 to 150 in two moves, 150 px in all, then a lift. The down,
        // move and up order is what makes it a swipe rather than a tap.
        touch(list, MotionEvent.ACTION_DOWN, 300, y);
        touch(list, MotionEvent.ACTION_MOVE, 250, y);
        touch(list, MotionEvent.ACTION_MOVE, 150, y);
        touch(list, MotionEvent.ACTION_UP, 150, y);
        ShadowLooper.idleMainLooper();
        // The delete button lives in a popup window, not in the row, so it is looked up through
        // the application's latest popup.
        PopupWindow popup = shadowOf(AppDriver.app()).getLatestPopupWindow();
        assertNotNull("no delete button", popup);
        popup.getContentView().findViewById(R.id.delete_item_button).performClick();
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are equal, with no meta keys. The event goes back to the pool
        // after dispatch and must not be used again.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
