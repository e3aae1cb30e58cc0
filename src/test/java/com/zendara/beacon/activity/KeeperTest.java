/*
 * Tests the keeper list on a kid's page under kid management against a local backend. setUp adds a
 * kid with the aunt as a keeper and starts the main screen. It then goes drawer, kid management,
 * first row, and builds the kid page from the intent the row started. The page's controller,
 * activity and keeper ListView are kept in fields so tests can pause, resume or recreate the page.
 * The tests cover removing a keeper from the keeper screen and by swipe, a removal the server
 * refuses, and the kid's sub-pages surviving a rotation.
 */
package com.zendara.beacon.activity;

import static com.zendara.beacon.activity.ManagementScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendara.beacon.AppDriver;
import com.zendara.beacon.Backend;
import com.zendara.beacon.R;
import com.zendara.beacon.domain.IdaUserInfo;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeeperTest {

    /**
     * Phone numbers used as logins. The comparisons below show them also serve as the keepers'
     * names.
     */
    static final String MOTHER = "+8613800001021";
    static final String AUNT = "+8613800001022";

    MainActivity main;
    int mia;
    ActivityController<MyKidDetail4KidManagementActivity> screen;
    MyKidDetail4KidManagementActivity detail;
    ListView keepers;

    @Before
    public void setUp() {
        Backend.start();
        AppDriver.startDevice();
        Backend.login(AppDriver.app(), AUNT);
        // The mother logs in last, so the kid and keeper added next are added while she is the
        // logged-in user.
        Backend.login(AppDriver.app(), MOTHER);
        mia = addKid("Mia", "mother", "AA:BB:CC:DD:EE:01");
        addKeeper(mia, AUNT, AppDriver.app().getString(R.string.aunt), true);
        main = start(MOTHER, 1);

        MyKidManagementActivity kids = openFromDrawer(main, R.id.menu_kid_management, MyKidManagementActivity.class);
        row((ListView) kids.findViewById(R.id.myList), 0).findViewById(R.id.item_detail).performClick();
        // The kid page is built from the intent the row click started, because Robolectric does
        // not launch it.
        screen = Robolectric.buildActivity(MyKidDetail4KidManagementActivity.class,
                org.robolectric.Shadows.shadowOf(kids).getNextStartedActivity()).setup();
        detail = screen.get();
        // Row 0 of this list is the mother and row 1 the aunt; the last row is the add row.
        keepers = (ListView) detail.findViewById(R.id.listView);
    }

    @After
    public void tearDown() {
        stop(main);
        Backend.stop();
    }

    @Test
    public void aKeeperIsViewedAndRemoved() {
        assertEquals(detail.getString(R.string.aunt), relationShown(1));
        row(keepers, 1).findViewById(R.id.item_detail).performClick();
        ViewKeeperActivity aunt = open(detail, ViewKeeperActivity.class);
        assertEquals(AUNT, ((TextView) aunt.findViewById(R.id.phone_number)).getText().toString());
        assertEquals(aunt.getString(R.string.aunt), ((TextView) aunt.findViewById(R.id.editNameText)).getText().toString());
        // The kid page is paused while the keeper screen covers it and resumed afterwards, so it
        // goes through the lifecycle it would on a device.
        screen.pause();

        aunt.findViewById(R.id.btn_send).performClick();
        confirm();
        Backend.waitFor(() -> aunt.isFinishing());
        screen.resume();

        // After the removal, the server lists only the mother across the primary and authorised
        // keepers.
        assertEquals("[" + MOTHER + "]", keepersOnServer().toString());
        assertEquals(1 + 1, keepers.getAdapter().getCount()); // the mother and the add row
        assertTrue(!detail.isFinishing());
    }

    @Test
    public void aSwipedKeeperIsRemoved() {
        // Three rows become two, the mother and the add row, once the removal is confirmed and
        // answered.
        swipeDelete(keepers, 1);
        confirm();
        Backend.waitFor(() -> keepers.getAdapter().getCount() == 2);

        assertEquals("[" + MOTHER + "]", keepersOnServer().toString());
        // The main screen's cached kid drops the aunt from its primary keepers as well.
        assertEquals(1, main.getKidsOfMine().get(0).getPrimaryKeepers().size());
    }

    @Test
    public void aRemovalTheServerRefusesShowsItsMessage() {
        // The aunt is removed on the server beforehand with "d", so the removal made from the
        // screen is refused.
        Backend.Answer gone = new Backend.Answer();
        NetServiceHelper.updateKeeper(AppDriver.app(), gone, mia, AUNT, "d", "",
                NetServiceHelper.MODEL_KID_METHOD_UPDATE_KEEPER_PRI);
        gone.await();
        row(keepers, 1).findViewById(R.id.item_detail).performClick();
        ViewKeeperActivity aunt = open(detail, ViewKeeperActivity.class);

        aunt.findViewById(R.id.btn_send).performClick();
        confirm();
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // The toast carries the server's own refusal message.
        assertEquals(AUNT + " is not such a keeper of this kid", ShadowToast.getTextOfLatestToast());
        assertTrue(!aunt.isFinishing());
        // After a refusal the main screen's cached kid still holds both primary keepers.
        assertEquals(2, main.getKidsOfMine().get(0).getPrimaryKeepers().size());
    }

    @Test
    public void theKidsPagesOutliveARotation() {
        // Recreating the page is how a rotation is simulated. The keeper list must be looked up
        // again because the old view is gone.
        detail = screen.recreate().get();
        keepers = (ListView) detail.findViewById(R.id.listView);
        assertEquals(detail.getString(R.string.aunt), relationShown(1));

        row(keepers, 1).findViewById(R.id.item_detail).performClick();
        ViewKeeperActivity aunt = rotated(ViewKeeperActivity.class);
        assertEquals(AUNT, ((TextView) aunt.findViewById(R.id.phone_number)).getText().toString());

        ((GridView) detail.findViewById(R.id.gridView)).getChildAt(0).findViewById(R.id.name).performClick();
        // The first grid cell is the kid's tag, and its page shows the tag's MAC address.
        ViewDeviceActivity tag = rotated(ViewDeviceActivity.class);
        assertEquals("AA:BB:CC:DD:EE:01", ((TextView) tag.findViewById(R.id.macaddress)).getText().toString());

        detail.findViewById(R.id.kiddetail).performClick();
        MyKidPersonalData4KidManagementActivity data = rotated(MyKidPersonalData4KidManagementActivity.class);
        assertEquals("Mia", ((TextView) data.findViewById(R.id.editNameText)).getText().toString());
    }

    /** The screen that the kid's page opened last, re-created once as on a rotation. */
    private <T extends android.app.Activity> T rotated(Class<T> page) {
        // The next intent the kid page started must name the expected page. That page is then
        // built and recreated once.
        android.content.Intent next = org.robolectric.Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(page.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(page, next).setup().recreate().get();
    }

    private String relationShown(int position) {
        return ((TextView) row(keepers, position).findViewById(R.id.name)).getText().toString();
    }

    /**
     * Primary keepers come before authorised ones, and each list is read from a separate fetch of
     * the kid.
     */
    private static List<String> keepersOnServer() {
        List<String> phones = new ArrayList<String>();
        for (IdaUserInfo u : kidOnServer("Mia").getPrimaryKeepers()) {
            phones.add(u.getName());
        }
        for (IdaUserInfo u : kidOnServer("Mia").getAuthKeepers()) {
            phones.add(u.getName());
        }
        return phones;
    }
}
