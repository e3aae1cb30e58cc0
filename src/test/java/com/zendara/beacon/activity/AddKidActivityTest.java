/*
 * Tests for creating a kid in AddKidActivity, the screen MainActivity sends a logged-in user with
 * no kids on the server to. setUp starts the fake backend, logs in through AppDriver, waits for
 * MainActivity to queue that screen and builds it from the queued intent. Each test then checks
 * both MainActivity's kid lists and the server's list, fetched straight from the backend through
 * serverKidsOfMine, so an add must show up in both places and a rejected one in neither.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.widget.EditText;

import com.zendara.beacon.AppDriver;
import com.zendara.beacon.Backend;
import com.zendara.beacon.R;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaUserInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddKidActivityTest {

    private MainActivity main;
    private AddKidActivity addKid;

    @Before
    public void setUp() {
        Backend.start();
        main = AppDriver.startLoggedIn("+8613800000001");
        // With no kid on the server, the main screen sends the user to AddKidActivity.
        Backend.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(AddKidActivity.class.getName(), it.getComponent().getClassName());
        addKid = Robolectric.buildActivity(AddKidActivity.class, it).setup().get();
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    private List<IdaKidInfo> serverKidsOfMine() {
        Backend.Answer a = new Backend.Answer();
        // The list is fetched straight from the backend; a reply type of 1 is required before
        // mykid is read from the reply map.
        NetServiceHelper.getKidList(addKid, a);
        a.await();
        assertEquals(1, a.type);
        return (List<IdaKidInfo>) ((HashMap) a.obj).get("mykid");
    }

    @Test
    public void addedKidIsOnMainScreenAndOnServerWithUserAsPrimaryKeeper() {
        ((EditText) addKid.findViewById(R.id.name)).setText("Mia");
        addKid.findViewById(R.id.next).performClick();
        // The save is asynchronous, so the test waits until MainActivity holds one kid.
        Backend.waitFor(() -> main.getKidsOfMine().size() == 1);

        IdaKidInfo kid = main.getKidsOfMine().get(0);
        assertEquals("Mia", kid.getName());
        // A positive id shows the kid was given its id by the server, and it is also placed among
        // the monitored kids.
        assertTrue(kid.getId() > 0);
        assertTrue(main.getKidOfMonitored().contains(kid));
        // the user is the kid's one primary keeper, not added twice
        assertEquals(1, kid.getPrimaryKeepers().size());
        assertEquals(NetServiceHelper.userId.intValue(), kid.getPrimaryKeepers().get(0).getId());

        // the plain add-device flow follows with the kid in the session
        Intent next = shadowOf(addKid).getNextStartedActivity();
        assertEquals(PrepareDeviceActivity.class.getName(), next.getComponent().getClassName());
        // assertSame requires the session to hold the very object in MainActivity's list, so later
        // screens change that same kid.
        assertSame(kid, localSession.getSession().get(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO));
        assertTrue(addKid.isFinishing());

        List<IdaKidInfo> onServer = serverKidsOfMine();
        assertEquals(1, onServer.size());
        // The server must agree on id, name and the single primary keeper being the logged-in
        // user.
        assertEquals(kid.getId(), onServer.get(0).getId());
        assertEquals("Mia", onServer.get(0).getName());
        List<IdaUserInfo> keepers = onServer.get(0).getPrimaryKeepers();
        assertEquals(1, keepers.size());
        assertEquals(NetServiceHelper.userId.intValue(), keepers.get(0).getId());
    }

    @Test
    public void emptyNameShowsTipAndSendsNothing() {
        // With the name field left empty, next must stop before any request is made.
        addKid.findViewById(R.id.next).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(addKid.getString(R.string.name_required_error_tip), ShadowToast.getTextOfLatestToast());
        // no loading dialog: the request is never started
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(addKid.isFinishing());
        assertNull(shadowOf(addKid).getNextStartedActivity());
        // Neither the server nor the main screen gains a kid.
        assertTrue(serverKidsOfMine().isEmpty());
        assertTrue(main.getKidsOfMine().isEmpty());
    }
}
