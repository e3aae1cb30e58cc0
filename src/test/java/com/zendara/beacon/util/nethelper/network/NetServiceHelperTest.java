/*
 * Exercises NetServiceHelper's requests against the backend that setUp starts. Each test reads the
 * decoded reply from a Backend.Answer, whose await blocks until the callback has stored it.
 * Backend.login switches the account that later requests act for, so a test can change users
 * midway, as the bound-MAC case does. The other tests cover connectivity broadcasts, the thread
 * the background-job handler answers on, and a JSON post through HttpRequestHelper to a local echo
 * server.
 */
package com.zendara.beacon.util.nethelper.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpServer;
import com.zendara.beacon.Backend;
import com.zendara.beacon.domain.IdaDeviceInfo;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaSOSInfo;
import com.zendara.beacon.util.nethelper.NetHelpHandler;
import com.zendara.beacon.util.nethelper.NetHelpInterface;
import com.zendara.beacon.util.nethelper.NetHelpMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetServiceHelperTest {

    /**
     * The Robolectric application, set in setUp and passed as the Context to every request.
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

    /**
     * The sign-up flow for one phone: the code request answers res 0 while the phone is unknown
     * and res 1 once it has signed up, and the code comes back as a string.
     */
    @Test
    public void signsUpAndLogsInAPhone() {
        Backend.Answer code = new Backend.Answer();
        NetServiceHelper.sendAuthCode(ct, "+8613800000001", code);
        Map answer = (Map) code.await().obj;
        // The test expects answer type 1 alongside the reply map.
        assertEquals(1, code.type);
        assertEquals(0, answer.get("res"));
        assertTrue(answer.get("code") instanceof String);

        Backend.Answer signup = new Backend.Answer();
        // The phone serves as login, password and confirm password alike.
        NetServiceHelper.sendSignupViaHttp(ct, "+8613800000001", "+8613800000001", "+8613800000001", signup);
        assertEquals(1, ((Map) signup.await().obj).get("code"));

        // The registration-id request takes the user from this static field rather than from an
        // argument, so the field is set first. Success also raises the static sent flag checked
        // below.
        NetServiceHelper.userName = "+8613800000001";
        Backend.Answer login = new Backend.Answer();
        NetServiceHelper.sendJPushRegstration(ct, login, "reg-id-1");
        assertEquals(1, login.await().type);
        assertTrue(NetServiceHelper.isJPushIDSend2Server);

        // The second code request is the only check here that signup took effect.
        Backend.Answer again = new Backend.Answer();
        NetServiceHelper.sendAuthCode(ct, "+8613800000001", again);
        assertEquals(1, ((Map) again.await().obj).get("res"));
    }

    /**
     * The kid just added must be the only one in this login's mykid list, with the same id and
     * name, and its first primary keeper must be named by the login phone.
     */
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

    /**
     * A MAC bound to a kid answers code 1 with an integer device id. The same MAC sent from a
     * second account for its own kid answers 201, and the reply's data names the kid it is already
     * bound to.
     */
    @Test
    public void aMacBoundToAnotherKidIsAnswered201() {
        Backend.login(ct, "+8613800000003");
        IdaKidInfo kid = addKid("Leo");
        Map first = addDevice(kid, "AA:BB:CC:DD:EE:01");
        assertEquals(1, first.get("code"));
        assertTrue(((Map) first.get("data")).get("id") instanceof Integer);

        // Logging in the second phone makes the following requests act for that account.
        Backend.login(ct, "+8613800000004");
        IdaKidInfo other = addKid("Ann");
        Map second = addDevice(other, "AA:BB:CC:DD:EE:01");
        assertEquals(201, second.get("code"));
        assertEquals("Leo", ((Map) second.get("data")).get("kid_name"));
    }

    /**
     * Raise, raise again, cancel. The repeat answers 201, which NetServiceHelper hands back as an
     * IdaSOSInfo under the key "201" carrying the first SOS's id; after the cancel, the kid list
     * shows no SOS.
     */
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

        // The cancel request takes the SOS from the kid, so the open SOS must be attached to it
        // first.
        kid.setSosInfo(open);
        Backend.Answer cancel = new Backend.Answer();
        NetServiceHelper.sendSOSCancelRequest(ct, cancel, kid);
        // A successful cancel answers the integer 0.
        assertEquals(0, cancel.await().obj);

        Backend.Answer list = new Backend.Answer();
        NetServiceHelper.getKidList(ct, list);
        IdaKidInfo listed = ((List<IdaKidInfo>) ((Map) list.await().obj).get("mykid")).get(0);
        assertNull(listed.getSosInfo());
    }

    /**
     * Drives connectivity through no network, then Wi-Fi connecting, then Wi-Fi connected, and
     * expects a request to get through afterwards.
     */
    @Test
    public void wifiThatConnectsAfterBeingReportedDownLetsRequestsThrough() {
        ConnectivityManager cm = (ConnectivityManager) ct.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Background data is allowed, so only the network state changes between broadcasts.
        shadowOf(cm).setBackgroundDataSetting(true);
        shadowOf(cm).setActiveNetworkInfo(null);
        ct.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Each broadcast is followed by idling the main looper, so its receivers run before the
        // next state is set.
        ShadowLooper.idleMainLooper();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        ct.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ct.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();

        Backend.Answer code = new Backend.Answer();
        NetServiceHelper.sendAuthCode(ct, "+8613800000006", code);
        assertEquals(1, code.await().type);
    }

    /**
     * A job whose doHndler throws must still have callBack called, and on the main looper's
     * thread.
     */
    @Test
    public void aFailedBackgroundJobAnswersOnTheMainThread() {
        // A one-element array lets the anonymous class store the thread it ran on.
        Thread[] answeredOn = new Thread[1];
        NetHelpHandler.getHandler().start(new NetHelpInterface() {
            @Override
            public NetHelpMessage doHndler() {
                throw new IllegalStateException("no answer");
            }

            @Override
            public void callBack(NetHelpMessage netMessage) {
                answeredOn[0] = Thread.currentThread();
            }
        });
        Backend.waitFor(() -> answeredOn[0] != null);
        assertEquals(Looper.getMainLooper().getThread(), answeredOn[0]);
    }

    /**
     * A JSON post through HttpRequestHelper reaches an echo server, and the echoed body must come
     * back to jsonCallBack as an object holding the posted params.
     */
    @Test
    public void aJsonPostSendsItsParams() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress below.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            // A length of -1 tells HttpServer there is no response body, which is used when the
            // request arrived empty.
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        echo.start();
        JSONObject[] answer = new JSONObject[1];
        Map<String, String> params = new HashMap<String, String>();
        params.put("kid_id", "7");
        try {
            HttpRequestHelper.request(ct).doPostJson("echo", "http://127.0.0.1:" + echo.getAddress().getPort() + "/",
                    params, new RequestListener() {
                        @Override
                        public void successCallBack(String tag, String response) {
                        }

                        @Override
                        public void errCallBack(String tag, VolleyError error) {
                            // An error stores an empty object, so the wait ends and the assertion
                            // fails on a clear mismatch instead of timing out.
                            answer[0] = new JSONObject();
                        }

                        @Override
                        public void jsonCallBack(String tag, JSONObject json) {
                            answer[0] = json;
                        }
                    });
            Backend.waitFor(() -> answer[0] != null);
        } finally {
            // Stopped in finally with no delay, so a failed wait does not leave the server
            // running.
            echo.stop(0);
        }
        // The value posted as the string "7" must come back as that same string.
        assertEquals("7", answer[0].optString("kid_id"));
    }

    /**
     * Adds a kid for the current login with type "a" and the relation "mother", then copies the
     * returned kid_id onto the object. A returned -1 fails the test.
     */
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

    /**
     * Builds the device with id -1 and binds it to the kid before the create request. The raw
     * reply map is returned so that callers can check codes such as 201.
     */
    private Map addDevice(IdaKidInfo kid, String mac) {
        IdaDeviceInfo dev = new IdaDeviceInfo(-1, mac, "tag");
        dev.setBindingKid(kid);
        Backend.Answer add = new Backend.Answer();
        NetServiceHelper.sendCreateMyDeviceRequest(ct, add, dev);
        return (Map) add.await().obj;
    }
}
