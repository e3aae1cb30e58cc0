/*
 * Robolectric tests that walk the first-login guide for adding tags to a kid. The preparation
 * screen hands on to the guide's add-device screen, a simulated scan finds one tag above the
 * signal threshold, and the after-add page confirms the add and can loop back for another tag.
 * Each test logs a phone into the fake backend, which setUp starts and tearDown stops, and adds a
 * kid there through AddDeviceActivityTest helpers. It then puts that kid in the local session
 * under VIEW_KID_DETAIL_SESSION_INFO before any screen opens, because the screens read the kid
 * from there. addNearestTag runs one scan-and-add round and returns the page that follows,
 * optionally recreating both activities as a rotation would.
 */
package com.zendara.beacon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zendara.beacon.AppDriver;
import com.zendara.beacon.Backend;
import com.zendara.beacon.R;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.localsession.localSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceGuidlineActivityTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    @Test
    public void theGuideAddsTwoTagsToTheNewKid() {
        // a first login: the guide has just added the kid and hands it on
        Backend.login(AppDriver.app(), "+8613800001011");
        // The kid object returned here is the one later checked for its device list, so the
        // screens must update it in place for the count of two to hold.
        IdaKidInfo kid = AddDeviceActivityTest.addKid("Ana");
        AppDriver.startDevice();
        localSession.getSession().put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, kid);
        // The preparation screen finishes during setup and only queues the next screen, so the
        // test reads the queued intent and builds the next activity from it itself.
        PrepareDevice4GuidlineActivity prepare = Robolectric.buildActivity(PrepareDevice4GuidlineActivity.class).setup().get();
        assertTrue(prepare.isFinishing());
        Intent next = shadowOf(prepare).getNextStartedActivity();
        assertEquals(AddDeviceGuidlineActivity.class.getName(), next.getComponent().getClassName());

        // The success tip is the kid's name joined directly to the add_dev_suc string, with no
        // separator.
        AfterAddDeviceGuidlinePageActivity after = addNearestTag(next, "AA:BB:CC:DD:EE:11", "shoe");
        assertEquals("Ana" + after.getString(R.string.add_dev_suc),
                ((TextView) after.findViewById(R.id.add_dev_suc_tip)).getText().toString());

        // another tag, through the guide's add-device screen again
        after.findViewById(R.id.add_device).performClick();
        // The add_device button on the after page must reopen the guide's add screen, not the
        // plain add-device screen.
        next = shadowOf(after).getNextStartedActivity();
        assertEquals(AddDeviceGuidlineActivity.class.getName(), next.getComponent().getClassName());
        after = addNearestTag(next, "AA:BB:CC:DD:EE:12", "coat");
        // Both counts matter: the in-memory kid from the session must hold both tags, and the
        // backend must list both, so each add is written through to the server.
        assertEquals(2, kid.getDeviceList().size());
        assertEquals(2, AddDeviceActivityTest.backendDevices(kid).size());

        after.findViewById(R.id.finish).performClick();
        // The finish button opens the statistics popup for a result; its kimo_num text is the tag
        // count, 2 here, followed by kid_unit.
        Intent stats = shadowOf(after).getNextStartedActivityForResult().intent;
        PopupKidStatisticInfo popup = Robolectric.buildActivity(PopupKidStatisticInfo.class, stats).setup().get();
        assertEquals("2" + popup.getString(R.string.kid_unit),
                ((TextView) popup.findViewById(R.id.kimo_num)).getText().toString());
        popup.findViewById(R.id.finish).performClick();
        assertEquals(AfterAddDeviceGuidlinePageActivity.class.getName(),
                shadowOf(popup).getResultIntent().getComponent().getClassName());
        // The popup's finish sets a result intent naming the after page, and the after page only
        // finishes once that result is handed back through receiveResult.
        shadowOf(after).receiveResult(stats, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        assertTrue(after.isFinishing());
    }

    @Test
    public void theKidStaysThroughTheBackButtonAndRotations() {
        Backend.login(AppDriver.app(), "+8613800001012");
        IdaKidInfo kid = AddDeviceActivityTest.addKid("Ana");
        AppDriver.startDevice();
        localSession.getSession().put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, kid);
        // Here the guide's add screen is built with no intent; its title back button starts it
        // afresh, and the intent it queues drives the rest of the flow.
        AddDeviceGuidlineActivity add = Robolectric.buildActivity(AddDeviceGuidlineActivity.class).setup().get();
        // the title's back button starts the page afresh
        add.findViewById(R.id.btn_back).performClick();

        // Passing true recreates both the add screen and the after page, so the kid and the tag
        // name must survive a configuration change.
        AfterAddDeviceGuidlinePageActivity after = addNearestTag(shadowOf(add).getNextStartedActivity(), "AA:BB:CC:DD:EE:13", "hat", true);
        assertEquals("Ana" + after.getString(R.string.add_dev_suc),
                ((TextView) after.findViewById(R.id.add_dev_suc_tip)).getText().toString());
        // Only one device on the backend: recreating the screens must not add the tag a second
        // time.
        assertEquals(1, AddDeviceActivityTest.backendDevices(kid).size());
    }

    private static AfterAddDeviceGuidlinePageActivity addNearestTag(Intent screen, String mac, String name) {
        // The default round runs with no rotation.
        return addNearestTag(screen, mac, name, false);
    }

    /** Scans with one tag nearby, names it and adds it; returns the page shown after the add. */
    private static AfterAddDeviceGuidlinePageActivity addNearestTag(Intent screen, String mac, String name, boolean rotate) {
        // setup takes the activity through create, start and resume; recreate then destroys it and
        // builds it again from the same intent.
        ActivityController<AddDeviceGuidlineActivity> page = Robolectric.buildActivity(AddDeviceGuidlineActivity.class, screen).setup();
        AddDeviceGuidlineActivity add = (rotate ? page.recreate() : page).get();
        ((EditText) add.findViewById(R.id.name)).setText(name);
        // The first click on btn_scanning starts a scan, the tag advertises 5 above
        // RSSI_THRESHOLD, endScanPeriod closes the scan window, and the second click on the same
        // button goes on to add the found tag under the typed name.
        add.findViewById(R.id.btn_scanning).performClick();
        AddDeviceActivityTest.advertise(mac, ConstantTable.RSSI_THRESHOLD + 5);
        AddDeviceActivityTest.endScanPeriod();
        add.findViewById(R.id.btn_scanning).performClick();
        // The add waits on the backend, so the test blocks until a next activity is queued before
        // reading it.
        Backend.waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(AfterAddDeviceGuidlinePageActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<AfterAddDeviceGuidlinePageActivity> after = Robolectric.buildActivity(AfterAddDeviceGuidlinePageActivity.class, next).setup();
        return (rotate ? after.recreate() : after).get();
    }
}
