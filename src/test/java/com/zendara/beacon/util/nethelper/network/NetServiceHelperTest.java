package com.zendara.beacon.util.nethelper.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zendara.beacon.Backend;
import com.zendara.beacon.domain.IdaDeviceInfo;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaSOSInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetServiceHelperTest {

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
    public void signsUpAndLogsInAPhone() {
        Backend.Answer code = new Backend.Answer();
        NetServiceHelper.sendAuthCode(ct, "+8613800000001", code);
        Map answer = (Map) code.await().obj;
        assertEquals(1, code.type);
        assertEquals(0, answer.get("res"));
        assertTrue(answer.get("code") instanceof String);

        Backend.Answer signup = new Backend.Answer();
        NetServiceHelper.sendSignupViaHttp(ct, "+8613800000001", "+8613800000001", "+8613800000001", signup);
        assertEquals(1, ((Map) signup.await().obj).get("code"));

        NetServiceHelper.userName = "+8613800000001";
        Backend.Answer login = new Backend.Answer();
        NetServiceHelper.sendJPushRegstration(ct, login, "reg-id-1");
        assertEquals(1, login.await().type);
        assertTrue(NetServiceHelper.isJPushIDSend2Server);

        Backend.Answer again = new Backend.Answer();
        NetServiceHelper.sendAuthCode(ct, "+8613800000001", again);
        assertEquals(1, ((Map) again.await().obj).get("res"));
    }

    @Test
    public void addedKidIsInTheKidListWithItsKeeper() {
        Backend.login(ct, "+8613800000002");
        IdaKidInfo kid = addKid("Mia");

        Backend.Answer list = new Backend.Answer();
        NetServiceHelper.getKidList(ct, list);
        List<IdaKidInfo> mine = (List<IdaKidInfo>) ((Map) list.await().obj).get("mykid");
        assertEquals(1, mine.size());
        assertEquals(kid.getId(), mine.get(0).getId());
        assertEquals("Mia", mine.get(0).getName());
        assertEquals("+8613800000002", mine.get(0).getPrimaryKeepers().get(0).getName());
    }

    @Test
    public void aMacBoundToAnotherKidIsAnswered201() {
        Backend.login(ct, "+8613800000003");
        IdaKidInfo kid = addKid("Leo");
        Map first = addDevice(kid, "AA:BB:CC:DD:EE:01");
        assertEquals(1, first.get("code"));
        assertTrue(((Map) first.get("data")).get("id") instanceof Integer);

        Backend.login(ct, "+8613800000004");
        IdaKidInfo other = addKid("Ann");
        Map second = addDevice(other, "AA:BB:CC:DD:EE:01");
        assertEquals(201, second.get("code"));
        assertEquals("Leo", ((Map) second.get("data")).get("kid_name"));
    }

    @Test
    public void raisesAndCancelsAnSOS() {
        Backend.login(ct, "+8613800000005");
        IdaKidInfo kid = addKid("Max");

        Backend.Answer raise = new Backend.Answer();
        NetServiceHelper.sendSOSCreateRequestByKid(ct, raise, kid, "");
        Map raised = (Map) raise.await().obj;
        assertEquals(1, raised.get("code"));
        int sosId = (Integer) ((Map) raised.get("data")).get("id");

        Backend.Answer twice = new Backend.Answer();
        NetServiceHelper.sendSOSCreateRequestByKid(ct, twice, kid, "");
        IdaSOSInfo open = (IdaSOSInfo) ((Map) twice.await().obj).get("201");
        assertEquals(sosId, open.getId());

        kid.setSosInfo(open);
        Backend.Answer cancel = new Backend.Answer();
        NetServiceHelper.sendSOSCancelRequest(ct, cancel, kid);
        assertEquals(0, cancel.await().obj);

        Backend.Answer list = new Backend.Answer();
        NetServiceHelper.getKidList(ct, list);
        IdaKidInfo listed = ((List<IdaKidInfo>) ((Map) list.await().obj).get("mykid")).get(0);
        assertNull(listed.getSosInfo());
    }

    private IdaKidInfo addKid(String name) {
        IdaKidInfo kid = new IdaKidInfo();
        kid.setName(name);
        kid.setRelation("mother");
        Backend.Answer add = new Backend.Answer();
        NetServiceHelper.sendUpdateKid(ct, "", kid, "a", add);
        int id = (Integer) ((Map) add.await().obj).get("kid_id");
        assertNotEquals(-1, id);
        kid.setId(id);
        return kid;
    }

    private Map addDevice(IdaKidInfo kid, String mac) {
        IdaDeviceInfo dev = new IdaDeviceInfo(-1, mac, "tag");
        dev.setBindingKid(kid);
        Backend.Answer add = new Backend.Answer();
        NetServiceHelper.sendCreateMyDeviceRequest(ct, add, dev);
        return (Map) add.await().obj;
    }
}
