/*
 * Drives the kid management list, opened from the main screen's drawer, against a running backend.
 * It checks that a row opens that kid's detail page, and that a confirmed delete reaches both the
 * server and the main screen's kid list. When the server fails, both must stay as they were. Each
 * test starts from the same state: setUp starts the backend and device, logs the mother in, adds
 * Mia then Leo, and starts the main screen for her; tearDown stops that screen and then the
 * backend.
 */
package com.zendara.beacon.activity;

import static com.zendara.beacon.activity.ManagementScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.zendara.beacon.AppDriver;
import com.zendara.beacon.Backend;
import com.zendara.beacon.R;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KidManagementTest {

    static final String MOTHER = "+8613800001001";

    MainActivity main;

    @Before
    public void setUp() {
        Backend.start();
        AppDriver.startDevice();
        Backend.login(AppDriver.app(), MOTHER);
        // Rows are asserted by position, so this order puts Mia at row 0 and Leo at row 1 in every
        // test.
        addKid("Mia", "mother", "AA:BB:CC:DD:EE:01");
        addKid("Leo", "mother", "AA:BB:CC:DD:EE:02");
        main = start(MOTHER, 2);
    }

    @After
    public void tearDown() {
        stop(main);
        Backend.stop();
    }

    @Test
    public void theListShowsTheKidsAndOpensOne() {
        MyKidManagementActivity kids = openFromDrawer(main, R.id.menu_kid_management, MyKidManagementActivity.class);
        ListView list = (ListView) kids.findViewById(R.id.myList);
        assertEquals("Mia", name(list, 0));
        assertEquals("Leo", name(list, 1));

        // Tapping the detail control of row 1 must open the page for Leo, the second kid added.
        row(list, 1).findViewById(R.id.item_detail).performClick();
        MyKidDetail4KidManagementActivity leo = open(kids, MyKidDetail4KidManagementActivity.class);
        assertEquals("Leo", ((TextView) leo.findViewById(R.id.editNameText)).getText().toString());
    }

    @Test
    public void aSwipedKidIsDeletedOnTheServerAndTheMainScreen() {
        MyKidManagementActivity kids = openFromDrawer(main, R.id.menu_kid_management, MyKidManagementActivity.class);
        ListView list = (ListView) kids.findViewById(R.id.myList);

        swipeDelete(list, 0);
        confirm();
        // The delete finishes asynchronously, so the test waits until the adapter drops to one row
        // before it checks the list, the main screen and the server.
        Backend.waitFor(() -> list.getAdapter().getCount() == 1);

        assertEquals("Leo", name(list, 0));
        // The main screen's own kid list must shrink too, not just the management list.
        assertEquals(1, main.getKidsOfMine().size());
        assertEquals("Leo", main.getKidsOfMine().get(0).getName());
        assertNull(kidOnServer("Mia"));
        assertEquals(1, kidsOnServer().size());
    }

    @Test
    public void aKidTheServerWillNotDeleteStays() {
        MyKidManagementActivity kids = openFromDrawer(main, R.id.menu_kid_management, MyKidManagementActivity.class);
        ListView list = (ListView) kids.findViewById(R.id.myList);
        // With the backend stopped, the delete confirmed below cannot reach the server.
        Backend.stop();

        swipeDelete(list, 0);
        confirm();
        // The server_error toast is the sign that the failed request has been handled, so the
        // counts are checked only after it.
        Backend.waitFor(() -> kids.getString(R.string.server_error)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // Both lists keep both kids, and the management screen stays open.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, main.getKidsOfMine().size());
        assertTrue(!kids.isFinishing());
    }

    @Test
    public void aKidTheServerWillNotDeleteStaysOnItsPage() {
        MyKidManagementActivity kids = openFromDrawer(main, R.id.menu_kid_management, MyKidManagementActivity.class);
        row((ListView) kids.findViewById(R.id.myList), 1).findViewById(R.id.item_detail).performClick();
        MyKidDetail4KidManagementActivity leo = open(kids, MyKidDetail4KidManagementActivity.class);
        // the kid is gone from the server already, which answers the delete with "kid not found"
        Backend.Answer gone = new Backend.Answer();
        // Removes Leo on the server through the update call that family in KidStatusScreensTest
        // uses with "a" to add a kid, here given "d"; gone.await blocks until that answer arrives,
        // so the page's own delete comes afterwards.
        NetServiceHelper.sendUpdateKid(AppDriver.app(), "", kidOnServer("Leo"), "d", gone);
        gone.await();

        // The detail page's own delete must fail with server_error, keep the page open and leave
        // the main screen with two kids.
        leo.findViewById(R.id.del).performClick();
        confirm();
        Backend.waitFor(() -> leo.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!leo.isFinishing());
        assertEquals(2, main.getKidsOfMine().size());
    }

    /**
     * Reads the name text of the row at a position, as returned by row.
     */
    private static String name(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.name)).getText().toString();
    }
}
