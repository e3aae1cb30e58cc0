/*
 * Tests for adding a keeper to a kid by phone number, reached either from the kid-detail keeper
 * list or as the after-add pages open it. setUp starts the fake backend and device, logs in the
 * owner, creates a kid on the server through NetServiceHelper and makes the owner that kid's one
 * primary keeper locally. Each test puts that kid in the local session before opening
 * AddKeeperActivity, which reads it from there. A registered phone is added at once and the screen
 * finishes, while an unregistered one is first sent to PopupCreateUser and only a later add
 * succeeds. Backend.Answer collects an asynchronous reply, and await blocks until it has arrived.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddKeeperActivityTest {

    private static final String OWNER = "+8613800000001";
    /**
     * Built afresh in setUp for every test; the tests read its keeper lists after the screens have
     * changed them in place.
     */
    private IdaKidInfo kid;

    @Before
    public void setUp() {
        Backend.start();
        AppDriver.startDevice();
        Backend.login(RuntimeEnvironment.getApplication(), OWNER);
        // the owner's kid, as the kid list brings it
        kid = new IdaKidInfo();
        kid.setName("Mia");
        kid.setRelation(RuntimeEnvironment.getApplication().getString(R.string.mother));
        Backend.Answer a = new Backend.Answer();
        NetServiceHelper.sendUpdateKid(RuntimeEnvironment.getApplication(), "", kid, "a", a);
        // The server's id comes back under kid_id in the reply map and is set on the local object,
        // so later requests and the keeper's kid list name the same kid.
        kid.setId((Integer) ((HashMap) a.await().obj).get("kid_id"));
        IdaUserInfo me = new IdaUserInfo(OWNER, NetServiceHelper.userId);
        me.setRelation(kid.getRelation());
        // The owner becomes the only primary keeper locally, with the kid's relation; several
        // tests rely on this count of one.
        kid.getPrimaryKeepers().add(me);
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    private static void signUp(String phone) {
        Backend.Answer a = new Backend.Answer();
        // The phone is passed for all three fields, and the test requires a reply code of 1, read
        // through getInt.
        NetServiceHelper.sendSignupViaHttp(RuntimeEnvironment.getApplication(), phone, phone, phone, a);
        assertEquals(1, NetServiceHelper.getInt(((HashMap) a.await().obj).get("code")));
    }

    /**
     * The country code and the national number go in separate fields, so the number passed here
     * with +86 in front must equal the full phone the tests later look for.
     */
    private static AddKeeperActivity fillIn(AddKeeperActivity act, String number) {
        ((EditText) act.findViewById(R.id.country_code)).setText("+86");
        ((EditText) act.findViewById(R.id.phone_number)).setText(number);
        act.findViewById(R.id.add).performClick();
        return act;
    }

    @Test
    public void keeperByRegisteredPhoneIsListedOnKidDetailAndGetsTheKid() {
        String keeperPhone = "+8613900000002";
        signUp(keeperPhone);

        localSession.getSession().put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, kid);
        ActivityController<MyKidDetail4KidManagementActivity> detailCtl =
                Robolectric.buildActivity(MyKidDetail4KidManagementActivity.class).setup();
        MyKidDetail4KidManagementActivity detail = detailCtl.get();
        ListView keepers = (ListView) detail.findViewById(R.id.listView);
        // the last row of the keeper list is the add button
        View addRow = keepers.getAdapter().getView(keepers.getAdapter().getCount() - 1, null, keepers);
        addRow.findViewById(R.id.add).performClick();

        Intent it = shadowOf(detail).getNextStartedActivity();
        assertEquals(AddKeeperActivity.class.getName(), it.getComponent().getClassName());
        ActivityController<AddKeeperActivity> addCtl = Robolectric.buildActivity(AddKeeperActivity.class, it);
        // The detail screen is paused before the add screen is set up and resumed after it is
        // destroyed, and the keeper list is read only after that resume.
        detailCtl.pause();
        final AddKeeperActivity add = fillIn(addCtl.setup().get(), "13900000002");
        // The add goes to the backend asynchronously; the screen finishing is the sign it has
        // completed.
        Backend.waitFor(add::isFinishing);
        // no finish page on this path
        assertNull(shadowOf(add).getNextStartedActivity());
        addCtl.pause().stop().destroy();
        detailCtl.resume();

        ListAdapter rows = keepers.getAdapter();
        IdaUserInfo listed = null;
        // The loop stops one short of the count to skip the add row; a keeper's name is its phone
        // number.
        for (int i = 0; i < rows.getCount() - 1; i++) {
            IdaUserInfo u = (IdaUserInfo) rows.getItem(i);
            if (u.getName().equals(keeperPhone)) {
                listed = u;
            }
        }
        assertNotNull(listed);
        // The relation picker was never used, so the keeper gets father.
        assertEquals(detail.getString(R.string.father), listed.getRelation());

        // the keeper's own kid list has the kid, and the keeper's id is the one the app keeps
        Backend.login(RuntimeEnvironment.getApplication(), keeperPhone);
        // Logging in as the keeper sets NetServiceHelper.userId to that account, and it must equal
        // the id stored on the listed keeper.
        assertEquals(NetServiceHelper.userId.intValue(), listed.getId());
        Backend.Answer a = new Backend.Answer();
        NetServiceHelper.getKidList(RuntimeEnvironment.getApplication(), a);
        List<IdaKidInfo> mine = (List<IdaKidInfo>) ((HashMap) a.await().obj).get("mykid");
        assertEquals(1, mine.size());
        assertEquals(kid.getId(), mine.get(0).getId());
    }

    @Test
    public void unregisteredPhoneGoesThroughCreateUserThenKeeperIsAdded() {
        String keeperPhone = "+8613700000003";
        // as the after-add pages open it
        localSession.getSession().put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, kid);
        localSession.getSession().put(ConstantTable.VIEW_SHOW_KEEPER_FINISH_PAGE, Boolean.TRUE);
        final AddKeeperActivity add = fillIn(
                Robolectric.buildActivity(AddKeeperActivity.class).setup().get(), "13700000003");
        // AddKeeperActivity takes the finish-page flag out of the session as it submits, yet the
        // finish page still opens after the later successful add.
        assertNull(localSession.getSession().get(ConstantTable.VIEW_SHOW_KEEPER_FINISH_PAGE));

        Backend.waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
        Intent it = shadowOf(add).getNextStartedActivity();
        // An unknown phone opens PopupCreateUser with the full phone in its phone extra, while the
        // add screen stays open and the kid's keeper lists are unchanged.
        assertEquals(PopupCreateUser.class.getName(), it.getComponent().getClassName());
        assertEquals(keeperPhone, it.getStringExtra("phone"));
        assertFalse(add.isFinishing());
        assertTrue(kid.getPrimaryKeepers().size() == 1 && kid.getAuthKeepers().isEmpty());

        final PopupCreateUser create = Robolectric.buildActivity(PopupCreateUser.class, it).setup().get();
        create.findViewById(R.id.ok).performClick();
        // the account is created: the popup moves on to telling the keeper
        Backend.waitFor(() -> create.findViewById(R.id.send_by_wx).getVisibility() == View.VISIBLE);
        Backend.Answer code = new Backend.Answer();
        NetServiceHelper.sendAuthCode(create, keeperPhone, code);
        // Sending an auth code straight through the backend checks that the new account exists;
        // the test requires res to be 1.
        assertEquals(1, NetServiceHelper.getInt(((HashMap) code.await().obj).get("res")));

        // adding again now succeeds and opens the finish page with the kid and the keeper
        add.findViewById(R.id.add).performClick();
        // The same screen submits again; now the keeper is registered, so it is appended as the
        // second primary keeper and the screen finishes.
        Backend.waitFor(add::isFinishing);
        assertEquals(2, kid.getPrimaryKeepers().size());
        assertEquals(keeperPhone, kid.getPrimaryKeepers().get(1).getName());
        Intent page = shadowOf(add).getNextStartedActivity();
        assertEquals(AfterAddKeeperPageActivity.class.getName(), page.getComponent().getClassName());
        AfterAddKeeperPageActivity after = Robolectric.buildActivity(AfterAddKeeperPageActivity.class, page).setup().get();
        String tip = ((TextView) after.findViewById(R.id.add_dev_suc_tip)).getText().toString();
        // The tip holds the kid's name and ends with the relation text, father by default.
        assertTrue(tip, tip.contains("Mia") && tip.endsWith(after.getString(R.string.father)));
    }

    @Test
    public void theRelationPickerTurnedWithThePhoneGivesTheRelationItShows() {
        localSession.getSession().put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, kid);
        AddKeeperActivity add = Robolectric.buildActivity(AddKeeperActivity.class).setup().get();
        add.findViewById(R.id.selRelation).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        ActivityController<PopupRelationSelector> picker = Robolectric.buildActivity(PopupRelationSelector.class, pick.intent).setup();
        picker.recreate(); // the first picker took the stored relation

        picker.get().findViewById(R.id.button).performClick();
        // The picker's result code and intent are handed back to the add screen by hand; the
        // relation text must then be grandpa, the one the recreated picker shows, not the one the
        // first instance loaded.
        shadowOf(add).receiveResult(pick.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        assertEquals(add.getString(R.string.grandpa), ((TextView) add.findViewById(R.id.relationTextView)).getText().toString());
    }

    @Test
    public void emptyPhoneShowsTipAndSendsNothing() {
        localSession.getSession().put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, kid);
        AddKeeperActivity add = fillIn(Robolectric.buildActivity(AddKeeperActivity.class).setup().get(), "");
        // Idling the main looper lets the posted toast show before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(add.getString(R.string.keeper_phone_required_tip), ShadowToast.getTextOfLatestToast());
        // no loading dialog: the request is never started
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(add.isFinishing());
        assertNull(shadowOf(add).getNextStartedActivity());
        // The kid still has only the owner as keeper.
        assertEquals(1, kid.getPrimaryKeepers().size());
    }
}
