/*
 * Checks that a second keeper who raises an SOS for a kid that already has one is handed the open
 * SOS. The mother creates the kid, makes the father a primary keeper and raises the SOS through
 * the network helpers. Then the father, logged in on the same context, taps send in
 * PopupRemoteHelpMethod with his own copy of the kid.
 */
package com.zendara.beacon.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zendara.beacon.Backend;
import com.zendara.beacon.R;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaKidMode;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PopupRemoteHelpMethodTest {

    private static final String MOTHER = "+8613800000841";
    private static final String FATHER = "+8613800000842";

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
    public void aSecondKeeperIsShownTheOpenSOS() {
        // the mother adds the kid, makes the father a keeper and raises the SOS
        Backend.Answer signup = new Backend.Answer();
        // The father signs up first so that updateKeeper can name him as a keeper by his phone.
        NetServiceHelper.sendSignupViaHttp(ct, FATHER, FATHER, FATHER, signup);
        signup.await();
        Backend.login(ct, MOTHER);
        IdaKidInfo kid = new IdaKidInfo();
        kid.setName("Leo");
        kid.setRelation("mother");
        Backend.Answer add = new Backend.Answer();
        NetServiceHelper.sendUpdateKid(ct, "", kid, "a", add);
        int kidId = (Integer) ((Map) add.await().obj).get("kid_id");
        kid.setId(kidId);
        Backend.Answer keeper = new Backend.Answer();
        NetServiceHelper.updateKeeper(ct, keeper, kidId, FATHER, "a", "father",
                NetServiceHelper.MODEL_KID_METHOD_UPDATE_KEEPER_PRI);
        assertEquals(1, ((Map) keeper.await().obj).get("Code"));
        Backend.Answer raise = new Backend.Answer();
        NetServiceHelper.sendSOSCreateRequestByKid(ct, raise, kid, "");
        // The open SOS's id and share URL, kept to compare with what the father's copy receives.
        Map open = (Map) ((Map) raise.await().obj).get("data");

        // the father, who has not heard of it yet, raises it too
        Backend.login(ct, FATHER);
        IdaKidInfo fathersKid = new IdaKidInfo();
        // A separate object holding only id and name, so any SOS info and mode it ends up with can
        // only come from the popup's request.
        fathersKid.setId(kidId);
        fathersKid.setName("Leo");
        // The popup reads the kid to raise the SOS for from this session key.
        localSession.getSession().put(ConstantTable.SOS_KID_SESSION_INFO_4_SEND, fathersKid);
        PopupRemoteHelpMethod popup = Robolectric.buildActivity(PopupRemoteHelpMethod.class).setup().get();
        popup.findViewById(R.id.send_to_cmy).performClick();
        Backend.waitFor(() -> fathersKid.getSosInfo() != null);

        // The father's copy takes over the mother's SOS rather than a new one, and the toast is
        // the one shown for an SOS raised by someone else.
        assertEquals(open.get("id"), fathersKid.getSosInfo().getId());
        assertEquals(open.get("url"), fathersKid.getSosInfo().getShareURL());
        assertEquals(IdaKidMode.SOS, fathersKid.getMode());
        assertEquals(ct.getString(R.string.sos_t_cmy_suc_byother), ShadowToast.getTextOfLatestToast());
        // Removed so the kid does not stay in the shared session after the test.
        localSession.getSession().remove(ConstantTable.SOS_KID_SESSION_INFO_4_SEND);
    }
}
