/*
 * Exercises the kid status screens against a running backend, setting up each scene through the
 * same network calls the app makes. family creates a kid with the mother and father as keepers,
 * report and raiseSOS put a sighting or an SOS on the server, and loadKid fetches the kid as the
 * main screen would hold it. open then places that kid in the shared session and builds the
 * screen. The tests read the screen's lists, texts, single map marker and started intents. Several
 * helpers change which user is logged in, so the order of calls in each test decides whose view
 * the server answers with.
 */
package com.zendara.beacon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zendara.beacon.Backend;
import com.zendara.beacon.R;
import com.zendara.beacon.adapter.sosClueAdapter;
import com.zendara.beacon.domain.IdaDeviceInfo;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaKidMode;
import com.zendara.beacon.domain.IdaSOSClueInfo;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The kid status screens MainActivity opens (realtime, no watcher, SOS) and the SOS clues. */
@RunWith(RobolectricTestRunner.class)
public class KidStatusScreensTest {

    private static final String MOTHER = "+8613800000911";
    private static final String FATHER = "+8613800000912";
    private static final String FINDER = "+8613800000913";

    /**
     * The three screens that the turn and no-kid tests loop over; the no-kid test copies this list
     * before adding the radar, so the shared list stays at three.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(ViewKidStatusOfNoWatcherActivity.class,
            ViewKidStatusOfRealtimeActivity.class, ViewKidStatusOfSOSActivity.class);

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
    public void theRealtimeScreenShowsTheKidWhereTheFatherSeesItAndShares() {
        // Leaves the mother logged in with a new kid whose second primary keeper is the father.
        int kidId = family(ct, MOTHER, FATHER, "Mia");
        // The father reports the kid 3.0 away at the Civic Centre, then the mother logs back in so
        // the screen reads the server as her.
        report(ct, FATHER, kidId, 3.0, 22.5431, 114.0579, "Civic Centre");
        Backend.login(ct, MOTHER);
        IdaKidInfo kid = loadKid(ct, kidId);
        // as MainActivity holds a kid another keeper sees (get-locs-by-user)
        kid.setMode(IdaKidMode.REMOTE);
        // These coordinates match the father's report, so the one marker must sit there.
        kid.setLatitude(22.5431);
        kid.setLongitude(114.0579);

        ViewKidStatusOfRealtimeActivity screen = open(ViewKidStatusOfRealtimeActivity.class, kid);
        ListView watchers = (ListView) screen.findViewById(R.id.listView);
        // The watchers list fills from the server after the screen starts; one row, the father, is
        // expected.
        Backend.waitFor(() -> watchers.getAdapter().getCount() == 1);

        View row = watchers.getAdapter().getView(0, null, watchers);
        assertEquals(ct.getString(R.string.father), text(row, R.id.nameText));
        // A distance of 3.0 shows the safe label in the distance column.
        assertEquals(ct.getString(R.string.safe), text(row, R.id.distanceText));
        assertEquals("Mia", text(screen.getWindow().getDecorView(), R.id.editNameText));
        assertMarkerAt(screen, 22.5431, 114.0579);

        File pictures = ct.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // list returns null when the directory does not exist yet, so an empty list then stands
        // for no earlier pictures.
        List<String> before = pictures.list() == null ? new ArrayList<>() : Arrays.asList(pictures.list());
        screen.findViewById(R.id.share).performClick();
        // Sharing saves the screenshot asynchronously; exactly one new file must appear.
        Backend.waitFor(() -> pictures.list() != null && pictures.list().length == before.size() + 1);
        String shot = null;
        // The new file is the one name that was not present before sharing.
        for (String name : pictures.list()) {
            if (!before.contains(name)) {
                shot = new File(pictures, name).getAbsolutePath();
            }
        }
        // shot is reassigned in the loop and so cannot be captured by the lambda below; it is
        // copied into an effectively final local first.
        String saved = shot;
        // Waits for a media scanner broadcast whose data path is the saved file, meaning the
        // screenshot was handed to the scanner.
        Backend.waitFor(() -> {
            for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && saved.equals(i.getData().getPath())) {
                    return true;
                }
            }
            return false;
        });
        assertTrue(saved.endsWith(".png"));

        Backend.stop(); // the next poll fails: the father stays listed
        // Advances the main looper clock ten seconds so the screen's periodic watcher update comes
        // due while the server is down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The private flag mBUpdateKidWatchersFinish, read by reflection, marks that the failed
        // update has finished; only then is the count checked.
        Backend.waitFor(() -> ReflectionHelpers.getField(screen, "mBUpdateKidWatchersFinish"));
        // A failed poll must keep the last known watcher rather than empty the list.
        assertEquals(1, watchers.getAdapter().getCount());
    }

    @Test
    public void theStatusScreensStillShowTheKidWhenTurned() {
        int kidId = family(ct, MOTHER, FATHER, "Eva");
        raiseSOS(ct, kidId, 22.5367, 114.0508, "Futian Station");
        IdaKidInfo kid = loadKid(ct, kidId);
        for (Class<? extends Activity> screen : SCREENS) {
            // Each screen reads its kid from the session, so the kid is put there again before
            // each build, as open does.
            localSession.getSession().put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, kid);
            // setup then recreate runs the activity through a configuration change, as turning the
            // phone does; the recreated instance must still show the kid's name.
            Activity turned = Robolectric.buildActivity(screen).setup().recreate().get();
            // The screen's class name is the failure message, so a failure names the screen that
            // lost the kid.
            assertEquals(screen.getName(), "Eva", text(turned.getWindow().getDecorView(), R.id.editNameText));
        }
    }

    @Test
    public void aScreenOpenedWithoutItsKidJustCloses() {
        // as after the process was gone: nothing in the session (the radar is opened from these screens)
        List<Class<? extends Activity>> screens = new ArrayList<>(SCREENS);
        screens.add(RadarActivity.class);
        for (Class<? extends Activity> screen : screens) {
            // Only create is run: with no kid to show, each screen must already be finishing at
            // that point.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).create();
            assertTrue(screen.getName(), c.get().isFinishing());
            // Destroys each half-built screen before the next one is built.
            c.destroy();
        }
    }

    @Test
    public void theNoWatcherScreenShowsTheLastSightingAndRaisesTheSOS() {
        int kidId = family(ct, MOTHER, FATHER, "Leo");
        // The father's sighting at Lotus Hill Park becomes the kid's last known place; the mother
        // then logs in, and the kid is marked as having no keeper nearby.
        report(ct, FATHER, kidId, 4.0, 22.5480, 114.0570, "Lotus Hill Park");
        Backend.login(ct, MOTHER);
        IdaKidInfo kid = loadKid(ct, kidId);
        kid.setMode(IdaKidMode.NO_KEEPER);

        ViewKidStatusOfNoWatcherActivity screen = open(ViewKidStatusOfNoWatcherActivity.class, kid);
        TextView where = (TextView) screen.findViewById(R.id.last_dismiss_position);
        // The last position text is filled from the server after the screen starts.
        Backend.waitFor(() -> "Lotus Hill Park".equals(where.getText().toString()));
        String since = ((TextView) screen.findViewById(R.id.last_dismiss_time)).getText().toString();
        // The time must have been filled in: a text still starting with two underscores fails,
        // with the text itself as the message.
        assertFalse(since, since.startsWith("__"));
        assertMarkerAt(screen, 22.5480, 114.0570);

        screen.findViewById(R.id.send_sos).performClick();
        // Confirms the SOS dialog, after which the SOS is created on the server and the send
        // screen is started.
        confirm();
        Backend.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

        assertEquals(SendSOSActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ct.getString(R.string.sos_t_cmy_suc), ShadowToast.getTextOfLatestToast());
        // The screen changes the very kid object it was given, so its mode and SOS info are
        // checked on that object.
        assertEquals(IdaKidMode.SOS, kid.getMode());
        // The same instance is handed on through the session to the send screen.
        assertEquals(kid, localSession.getSession().get(ConstantTable.SOS_KID_SESSION_INFO_4_SEND));
        // A fresh load from the server carries the same SOS id and the last sighting's place.
        IdaKidInfo held = loadKid(ct, kidId);
        assertEquals(kid.getSosInfo().getId(), held.getSosInfo().getId());
        assertEquals("Lotus Hill Park", held.getSosInfo().getLocationDetail());
    }

    @Test
    public void theSOSScreenShowsTheLossCallsAKeeperSharesAndCancels() {
        int kidId = family(ct, MOTHER, FATHER, "Ava");
        raiseSOS(ct, kidId, 22.5367, 114.0508, "Futian Station");
        IdaKidInfo kid = loadKid(ct, kidId);

        ViewKidStatusOfSOSActivity screen = open(ViewKidStatusOfSOSActivity.class, kid);
        // The SOS raised at Futian Station fills the position and time fields as soon as the
        // screen is set up.
        assertEquals("Futian Station", text(screen.getWindow().getDecorView(), R.id.last_dismiss_position));
        assertFalse(text(screen.getWindow().getDecorView(), R.id.last_dismiss_time).isEmpty());
        assertMarkerAt(screen, 22.5367, 114.0508);
        // The second contact slot shows the father relation label that family gave him.
        assertEquals(ct.getString(R.string.father), text(screen.getWindow().getDecorView(), R.id.contact2_name));

        screen.findViewById(R.id.contact2).performClick();
        // Tapping the contact starts an ACTION_CALL intent whose tel: URI is the father's phone.
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + FATHER, call.getDataString());

        screen.findViewById(R.id.share).performClick(); // the kid has no photo: the share goes with the app's icon

        screen.findViewById(R.id.send_sos).performClick();
        // Confirming the dialog on the SOS screen cancels the SOS; the screen finishes once that
        // is done.
        confirm();
        Backend.waitFor(screen::isFinishing);
        // The kid object loses its SOS info and goes back to having no keeper, and the server no
        // longer holds an SOS for it either.
        assertNull(kid.getSosInfo());
        assertEquals(IdaKidMode.NO_KEEPER, kid.getMode());
        assertNull(loadKid(ct, kidId).getSosInfo());
    }

    @Test
    public void theCluesScreenListsWhoSawTheKidAndCallsThem() {
        int kidId = family(ct, MOTHER, FATHER, "Zoe");
        // A kid object carrying only the id is enough to bind the tag to the kid.
        IdaKidInfo bound = new IdaKidInfo();
        bound.setId(kidId);
        // A device labelled tag, bound to the kid before it is created on the server.
        IdaDeviceInfo tag = new IdaDeviceInfo(-1, "AA:BB:CC:DD:EE:31", "tag");
        tag.setBindingKid(bound);
        Backend.Answer added = new Backend.Answer();
        NetServiceHelper.sendCreateMyDeviceRequest(ct, added, tag);
        added.await();
        raiseSOS(ct, kidId, 22.5367, 114.0508, "Futian Station");
        Backend.login(ct, FINDER); // a passer-by's phone picks up the tag
        Backend.Answer found = new Backend.Answer();
        // The finder reports the tag 5.0 away at a place different from the SOS location; this
        // becomes the one clue.
        NetServiceHelper.sendSOSFound(ct, found, tag, 5.0, 22.5410, 114.0600, "Futian Cantonese Kitchen");
        found.await();
        Backend.login(ct, MOTHER);
        ViewKidStatusOfSOSActivity sos = open(ViewKidStatusOfSOSActivity.class, loadKid(ct, kidId));

        sos.findViewById(R.id.sos_clue).performClick();
        // The intent the SOS screen started is used to build the clue screen, so the clue screen
        // gets exactly the extras the app passes.
        Intent next = shadowOf(sos).getNextStartedActivity();
        ViewKidStatusOfSOSClueActivity clues = Robolectric.buildActivity(ViewKidStatusOfSOSClueActivity.class, next)
                .setup().get();
        ListView list = (ListView) clues.findViewById(R.id.list);
        // The clue list loads from the server; one row, the finder's, is expected.
        Backend.waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Futian Cantonese Kitchen", text(row, R.id.location));
        assertEquals(FINDER, text(row, R.id.name));
        // Before any row is tapped, the map marks the SOS location.
        assertMarkerAt(clues, 22.5367, 114.0508);

        row.findViewById(R.id.item_detail).performClick();
        // Tapping a row's detail control moves the one marker to where that clue was found.
        assertMarkerAt(clues, 22.5410, 114.0600);
        row.findViewById(R.id.call).performClick();
        // The row's call control dials the finder's phone.
        Intent call = shadowOf(clues).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + FINDER, call.getDataString());
    }

    @Test
    public void aClueWithoutAFoundTimeShowsNoOtherCluesTime() {
        IdaSOSClueInfo timed = new IdaSOSClueInfo();
        timed.setFoundTime(new Date());
        // Two clues, one with a found time and one without, given to an adapter with a null third
        // argument.
        sosClueAdapter adapter = new sosClueAdapter(ct, Arrays.asList(timed, new IdaSOSClueInfo()), null);
        ListView list = new ListView(ct);
        // The row built for position 0 is passed back as the recycled view for position 1.
        View row = adapter.getView(0, null, list);

        // A recycled row must have its time set to an empty string rather than keep the first
        // clue's time.
        assertEquals("", text(adapter.getView(1, row, list), R.id.time));
    }

    // ------------------------------------------------------------------ helpers shared with the radar and popup tests

    /** The mother adds a kid and makes the father its second primary keeper; leaves the mother logged in. */
    static int family(Context ct, String mother, String father, String name) {
        Backend.Answer signup = new Backend.Answer();
        // Signs the father up with his phone number in all three fields, so he exists before he is
        // made a keeper.
        NetServiceHelper.sendSignupViaHttp(ct, father, father, father, signup);
        signup.await();
        // The kid is added while logged in as the mother, with the mother relation label.
        Backend.login(ct, mother);
        IdaKidInfo kid = new IdaKidInfo();
        kid.setName(name);
        kid.setRelation(ct.getString(R.string.mother));
        Backend.Answer add = new Backend.Answer();
        // The "a" action adds the kid; the answer's obj is a map holding the new kid_id.
        NetServiceHelper.sendUpdateKid(ct, "", kid, "a", add);
        int kidId = (Integer) ((Map) add.await().obj).get("kid_id");
        Backend.Answer keeper = new Backend.Answer();
        // Makes the father a primary keeper of the kid, with the father relation label.
        NetServiceHelper.updateKeeper(ct, keeper, kidId, father, "a", ct.getString(R.string.father),
                NetServiceHelper.MODEL_KID_METHOD_UPDATE_KEEPER_PRI);
        // The keeper answer reports success as 1 under the key Code, with a capital letter.
        assertEquals(1, ((Map) keeper.await().obj).get("Code"));
        return kidId;
    }

    /** A keeper's phone uploads that it sees the kid, as MainActivity does on every cycle. */
    static void report(Context ct, String phone, int kidId, double distance, double lat, double lon, String where) {
        // Logs in as the reporting phone; that user stays logged in when the method returns.
        Backend.login(ct, phone);
        HashMap<String, Object> seen = new HashMap<String, Object>();
        seen.put("distance", distance);
        seen.put("device", "android");
        seen.put("device_id", "1");
        seen.put("location", where);
        seen.put("latitude", lat);
        seen.put("longitude", lon);
        // The uploader fields are read from NetServiceHelper's current user, so they are read
        // after the login above.
        seen.put("uploaded_by", NetServiceHelper.userName);
        seen.put("uploaded_by_id", NetServiceHelper.userId);
        HashMap<String, Object> data = new HashMap<String, Object>();
        // The upload maps the kid id, as a string, to its sighting.
        data.put(String.valueOf(kidId), seen);
        Backend.Answer up = new Backend.Answer();
        NetServiceHelper.sendRequest_KidLocalData2ServerRegularly(ct, data, up);
        up.await();
    }

    /** The logged-in user raises an SOS for the kid at a place. */
    static void raiseSOS(Context ct, int kidId, double lat, double lon, String where) {
        // Only the id, coordinates and place are set on the kid sent with the request.
        IdaKidInfo kid = new IdaKidInfo();
        kid.setId(kidId);
        kid.setLatitude(lat);
        kid.setLongitude(lon);
        kid.setLocationDetail(where);
        Backend.Answer raise = new Backend.Answer();
        NetServiceHelper.sendSOSCreateRequestByKid(ct, raise, kid, "");
        // The SOS answer reports success as 1 under the key code, in lower case.
        assertEquals(1, ((Map) raise.await().obj).get("code"));
    }

    /** The kid as the logged-in user's kid list (kids-around) gives it to MainActivity. */
    @SuppressWarnings("unchecked")
    static IdaKidInfo loadKid(Context ct, int kidId) {
        Backend.Answer list = new Backend.Answer();
        NetServiceHelper.getKidList(ct, list);
        Map<String, List<IdaKidInfo>> kids = (Map<String, List<IdaKidInfo>>) list.await().obj;
        // Searches the user's own kids first, then the kids shared with them, and returns the
        // first kid whose id matches.
        for (String which : new String[]{"mykid", "authkid"}) {
            for (IdaKidInfo k : kids.get(which)) {
                if (k.getId() == kidId) {
                    return k;
                }
            }
        }
        // A kid that is in neither list fails the test.
        throw new AssertionError("kid " + kidId + " is not in the list");
    }

    /** Opens a kid status screen as MainActivity does: the kid in the session, then the screen. */
    static <T extends Activity> T open(Class<T> screen, IdaKidInfo kid) {
        // The screen takes its kid from the session, so the kid must be put there before the
        // activity is built.
        localSession.getSession().put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, kid);
        // setup runs the activity through to resumed, started with an explicit intent for the
        // screen.
        T a = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
        Backend.waitFor(() -> true);
        return a;
    }

    /** The point where the screen's map (the mpv view) shows the kid's marker. */
    static void assertMarkerAt(Activity screen, double lat, double lon) {
        // Reads the private mMap field of the mpv view, and then its getMarkers method, by
        // reflection.
        Object map = ReflectionHelpers.getField(screen.findViewById(R.id.mpv), "mMap");
        List<Marker> markers = ReflectionHelpers.callInstanceMethod(map, "getMarkers");
        // Exactly one marker must be on the map, within 1e-9 degrees of the given point.
        assertEquals(1, markers.size());
        LatLng at = markers.get(0).getPosition();
        assertEquals(lat, at.latitude, 1e-9);
        assertEquals(lon, at.longitude, 1e-9);
    }

    /**
     * Clicks the positive button of the latest alert dialog; it fails if no dialog has been shown.
     */
    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Reads the text of the TextView found under parent by id.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
