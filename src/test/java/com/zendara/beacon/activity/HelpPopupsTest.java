/*
 * Exercises the help popups a keeper sees for a kid in trouble against a local backend, which is
 * started and stopped around each test. Each popup is opened through popup(), which puts the kid
 * in the session before the activity is built. Robolectric does not launch follow-up screens
 * itself. So each test takes the started intent from the popup's shadow, builds that screen by
 * hand and hands any result back with receiveResult. Families, kids, SOS cases and sighting
 * reports come from the helpers of KidStatusScreensTest.
 */
package com.zendara.beacon.activity;

import static com.zendara.beacon.activity.KidStatusScreensTest.family;
import static com.zendara.beacon.activity.KidStatusScreensTest.loadKid;
import static com.zendara.beacon.activity.KidStatusScreensTest.raiseSOS;
import static com.zendara.beacon.activity.KidStatusScreensTest.report;
import static com.zendara.beacon.activity.KidStatusScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zendara.beacon.AppDriver;
import com.zendara.beacon.Backend;
import com.zendara.beacon.R;
import com.zendara.beacon.domain.IdaKidInfo;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The help popups a keeper gets for a kid gone missing, and the picker of up to three keepers. */
@RunWith(RobolectricTestRunner.class)
public class HelpPopupsTest {

    /**
     * Phone numbers of the three keepers; each also serves as that keeper's login.
     */
    private static final String MOTHER = "+8613800000931";
    private static final String FATHER = "+8613800000932";
    private static final String GRANDMA = "+8613800000933";

    /**
     * The application context, used for backend calls and string lookups.
     */
    private Context ct;

    @Before
    public void setUp() {
        ct = RuntimeEnvironment.getApplication();
        Backend.start();
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    @Test
    public void theHelpPopupCallsAnotherKeeperPickedFromTheList() {
        IdaKidInfo kid = kidWithGrandma();
        // The kid belongs to a family of mother and father, with the grandma added as an
        // authorised keeper.
        PopupHelpMethod popup = popup(PopupHelpMethod.class, kid);

        popup.findViewById(R.id.call_others).performClick();
        // The picker is started for a result, which gives the request intent that the result is
        // later matched against.
        ShadowActivity.IntentForResult pick = shadowOf(popup).getNextStartedActivityForResult();
        // A start for result is also queued among the plain started activities. Draining that
        // entry here means the later read returns the call intent.
        shadowOf(popup).getNextStartedActivity();
        PopupMaxThreeOption picker = Robolectric.buildActivity(PopupMaxThreeOption.class, pick.intent).setup().get();
        // The father's relation shows as the localized label, but the grandma's shows the raw
        // relation string she was added with.
        assertEquals(ct.getString(R.string.father) + ":" + FATHER, text(picker.getWindow().getDecorView(), R.id.option1));
        assertEquals("grandma:" + GRANDMA, text(picker.getWindow().getDecorView(), R.id.option2));
        // Only two keepers are offered, so the third slot is hidden.
        assertEquals(View.GONE, picker.findViewById(R.id.option3).getVisibility());
        picker.findViewById(R.id.option2).performClick();
        assertTrue(picker.isFinishing());
        // The picker's code and intent are passed back by hand, since the two separately built
        // activities are not linked.
        shadowOf(popup).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Intent call = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Picking the second option places a call to the grandma's number.
        assertEquals("tel:" + GRANDMA, call.getDataString());
    }

    @Test
    public void cancellingThePickerCallsNobody() {
        PopupHelpMethod popup = popup(PopupHelpMethod.class, kidWithGrandma());
        popup.findViewById(R.id.call_others).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(popup).getNextStartedActivityForResult();
        shadowOf(popup).getNextStartedActivity();
        PopupMaxThreeOption picker = Robolectric.buildActivity(PopupMaxThreeOption.class, pick.intent).setup().get();

        // Cancel finishes the picker with RESULT_CANCELED. Once that reaches the popup, no call
        // intent follows.
        picker.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        shadowOf(popup).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertNull(shadowOf(popup).getNextStartedActivity());
    }

    @Test
    public void aKeeperWithNobodyElseToCallIsTold() {
        // The mother is the only keeper here; the kid is added under her with the mother relation
        // and nobody else.
        Backend.login(ct, MOTHER);
        IdaKidInfo kid = new IdaKidInfo();
        kid.setName("Sam");
        kid.setRelation(ct.getString(R.string.mother));
        Backend.Answer add = new Backend.Answer();
        NetServiceHelper.sendUpdateKid(ct, "", kid, "a", add);
        // The new kid's id comes back under kid_id in the map of the add answer.
        int kidId = (Integer) ((Map) add.await().obj).get("kid_id");
        PopupHelpMethod popup = popup(PopupHelpMethod.class, loadKid(ct, kidId));

        popup.findViewById(R.id.call_others).performClick();
        assertEquals(ct.getString(R.string.sos_help_no_keeper), ShadowToast.getTextOfLatestToast());
        // With nobody else to call, a toast is shown and no picker is started.
        assertNull(shadowOf(popup).getNextStartedActivityForResult());
    }

    @Test
    public void doneShowsTheKidsStatusFromTheMainScreen() {
        // A two-keeper family whose kid then has an SOS raised, with coordinates and a place name.
        int kidId = family(ct, MOTHER, FATHER, "Rin");
        raiseSOS(ct, kidId, 22.5367, 114.0508, "Futian Station");
        IdaKidInfo kid = loadKid(ct, kidId);
        // The main screen runs logged in as the mother, because the done button routes the status
        // screen through it.
        MainActivity main = AppDriver.startLoggedIn(MOTHER);
        // A session entry keyed by the kid's name marks the popup as shown; done must clear it.
        localSession.getSession().put(kid.getName(), "popup shown");
        PopupHelpMethod popup = popup(PopupHelpMethod.class, kid);

        popup.findViewById(R.id.all_done).performClick();
        assertTrue(popup.isFinishing());
        assertNull(localSession.getSession().get(kid.getName()));
        // The main screen may have started other screens first. The loop skips them until it finds
        // the SOS status screen or runs out.
        Intent shown;
        do {
            shown = shadowOf(main).getNextStartedActivity();
        } while (shown != null && !ViewKidStatusOfSOSActivity.class.getName().equals(shown.getComponent().getClassName()));
        assertTrue("the SOS status screen was not opened", shown != null);
        // The status screen receives the kid through the view-detail session slot.
        assertEquals(kid, localSession.getSession().get(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO));
    }

    @Test
    public void theRadarOpenedFromTheHelpPopupJustClosesOnBack() {
        // A kid carrying only a name is enough for the radar, which shows that name.
        IdaKidInfo kid = new IdaKidInfo();
        kid.setName("Eli");
        PopupHelpMethod popup = popup(PopupHelpMethod.class, kid);
        popup.findViewById(R.id.call_llo).performClick();
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, shadowOf(popup).getNextStartedActivity())
                .setup().get();
        assertEquals("Eli", text(radar.getWindow().getDecorView(), R.id.editNameText));

        // Back on the radar only finishes it. Nothing else is started and the popup stays open.
        radar.findViewById(R.id.btn_back).performClick();
        assertTrue(radar.isFinishing());
        assertNull(shadowOf(radar).getNextStartedActivity());
        assertTrue(!popup.isFinishing());
    }

    @Test
    public void theOfflineHelpPopupOffersPlacesNearbyAndClosesByItself() {
        IdaKidInfo kid = new IdaKidInfo();
        kid.setName("Noa");
        // The shown-marker is set so that done can be seen clearing it.
        localSession.getSession().put("Noa", "popup shown");
        PopupNoNetHelpMethod popup = popup(PopupNoNetHelpMethod.class, kid);

        // This button opens the places screen with the kid stored in the view-detail session slot.
        popup.findViewById(R.id.call_llf).performClick();
        Intent places = shadowOf(popup).getNextStartedActivity();
        assertEquals(BDPropertyActivity.class.getName(), places.getComponent().getClassName());
        assertEquals(kid, localSession.getSession().get(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO));

        // Done finishes the offline popup, clears the marker and starts nothing further.
        popup.findViewById(R.id.all_done).performClick();
        assertTrue(popup.isFinishing());
        assertNull(localSession.getSession().get("Noa"));
        assertNull(shadowOf(popup).getNextStartedActivity());
    }

    @Test
    public void theRemoteHelpPopupCallsWhoeverSawTheKidLast() {
        int kidId = family(ct, MOTHER, FATHER, "Kai");
        // A sighting report by the father makes him the one who saw the kid last.
        report(ct, FATHER, kidId, 6.0, 22.5410, 114.0600, "Futian Cantonese Kitchen");
        Backend.login(ct, MOTHER);
        PopupRemoteHelpMethod popup = popup(PopupRemoteHelpMethod.class, loadKid(ct, kidId));

        popup.findViewById(R.id.sos_call_nearest).performClick();
        // The nearest keeper is looked up asynchronously, so the test waits until an activity has
        // been started.
        Backend.waitFor(() -> shadowOf(popup).peekNextStartedActivity() != null);
        Intent call = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + FATHER, call.getDataString());
    }

    @Test
    public void theRemoteHelpPopupSaysWhenNobodyHasSeenTheKid() {
        // Without any report, a toast says no keeper is watching and no call is made.
        int kidId = family(ct, MOTHER, FATHER, "Ada");
        PopupRemoteHelpMethod popup = popup(PopupRemoteHelpMethod.class, loadKid(ct, kidId));

        popup.findViewById(R.id.sos_call_nearest).performClick();
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ct.getString(R.string.sos_help_no_monitoring_keeper), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(popup).getNextStartedActivity());
    }

    /** The family's kid with the grandma as an authorised keeper, as the mother's kid list has it. */
    private IdaKidInfo kidWithGrandma() {
        // The grandma signs up first, so an account exists before she is made a keeper.
        Backend.Answer signup = new Backend.Answer();
        NetServiceHelper.sendSignupViaHttp(ct, GRANDMA, GRANDMA, GRANDMA, signup);
        signup.await();
        int kidId = family(ct, MOTHER, FATHER, "Lia");
        Backend.Answer keeper = new Backend.Answer();
        // Adds the grandma as an authorised keeper with the relation text "grandma". Code 1 in the
        // answer is required before the kid is reloaded with her in place.
        NetServiceHelper.updateKeeper(ct, keeper, kidId, GRANDMA, "a", "grandma",
                NetServiceHelper.MODEL_KID_METHOD_UPDATE_KEEPER_AUTH);
        assertEquals(1, ((Map) keeper.await().obj).get("Code"));
        return loadKid(ct, kidId);
    }

    /** Opens a help popup as PopupDangerousDialog does: the kid in the session, then the popup. */
    private static <T extends Activity> T popup(Class<T> cls, IdaKidInfo kid) {
        // The session slot is overwritten on each call, so a popup sees only the kid passed in
        // last.
        localSession.getSession().put(ConstantTable.SOS_KID_SESSION_INFO_4_SEND, kid);
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }
}
