/*
 * Covers the radar and the nearby-places screens. The radar tests walk from a kid's no-watcher
 * status screen into RadarActivity and back, and drive RadarCenterViewV2 directly, reading its
 * fields and calling its drawing method by reflection. The places tests open BDPropertyActivity
 * from the SOS popup or with a kid in the session. They check that places without a phone are
 * dropped, that a row opens the place's info window on the map and that tapping the window calls
 * the place. One test sets the country to China, and one drives IdaGoogleMap without a screen.
 */
package com.zendara.beacon.activity;

import static com.zendara.beacon.activity.KidStatusScreensTest.family;
import static com.zendara.beacon.activity.KidStatusScreensTest.loadKid;
import static com.zendara.beacon.activity.KidStatusScreensTest.open;
import static com.zendara.beacon.activity.KidStatusScreensTest.report;
import static com.zendara.beacon.activity.KidStatusScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.zendara.beacon.Backend;
import com.zendara.beacon.MapController.IdaMap.GMap.IdaGoogleMap;
import com.zendara.beacon.MapController.IdaMap.IdaMapView;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.Radar.RadarCenterViewV2;
import com.zendara.beacon.activity.Radar.RadarView;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaKidMode;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.localsession.localSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The radar of one kid, and the places nearby with phones to call. */
@RunWith(RobolectricTestRunner.class)
public class RadarAndPlacesTest {

    /**
     * Phones of the family that KidStatusScreensTest.family builds for the radar test.
     */
    private static final String MOTHER = "+8613800000921";
    private static final String FATHER = "+8613800000922";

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
    public void theRadarSweepsForTheKidAndGoesBackToTheStatusScreen() {
        int kidId = family(ct, MOTHER, FATHER, "Ivy");
        // The father reports where the kid is, so the mother's copy of the kid has a location.
        report(ct, FATHER, kidId, 4.0, 22.5480, 114.0570, "Lotus Hill Park");
        Backend.login(ct, MOTHER);
        IdaKidInfo kid = loadKid(ct, kidId);
        // The mode is set by hand so that the no-watcher status screen is the one that fits the
        // kid.
        kid.setMode(IdaKidMode.NO_KEEPER);
        ViewKidStatusOfNoWatcherActivity status = open(ViewKidStatusOfNoWatcherActivity.class, kid);

        status.findViewById(R.id.radar).performClick();
        Intent toRadar = shadowOf(status).getNextStartedActivity();
        // Opening the radar finishes the status screen, which is why going back has to start it
        // again.
        assertTrue(status.isFinishing());
        ActivityController<RadarActivity> controller = Robolectric.buildActivity(RadarActivity.class, toRadar).setup();
        try {
            // Recreating the built activity stands for a rotation; the kid's name must survive it.
            RadarActivity radar = controller.recreate().get(); // the phone is turned
            assertEquals("Ivy", text(radar.getWindow().getDecorView(), R.id.editNameText));
            RadarView view = (RadarView) radar.findViewById(R.id.radar);
            Backend.waitFor(view::isSetViewsizeFinish);
            int angle = (Integer) ReflectionHelpers.getField(view, "start");
            // The sweep's angle is kept in the view's "start" field. Once layout has sized the
            // view, a change in that field shows the sweep is turning.
            Backend.waitFor(() -> (Integer) ReflectionHelpers.getField(view, "start") != angle);

            radar.findViewById(R.id.btn_back).performClick();
            Intent back = shadowOf(radar).getNextStartedActivity();
            assertEquals(ViewKidStatusOfNoWatcherActivity.class.getName(), back.getComponent().getClassName());
            // Going back puts the same kid in the session under the key the status screen reads.
            assertEquals(kid, localSession.getSession().get(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO));
            assertTrue(radar.isFinishing());
        } finally {
            // Pausing in finally stops the sweep even when an assertion fails, so its thread does
            // not outlive the test.
            controller.pause(); // stops the sweep's thread
        }
    }

    @Test
    public void theCentreRadarRestartsItsOneSweepAndDrawsAKidInsideItsRing() throws Exception {
        RadarCenterViewV2 radar = new RadarCenterViewV2(ct);
        radar.start();
        // The first start's thread is kept to check that the quick stop and start below leave it
        // ended within a second, so only one sweep runs.
        Thread first = ReflectionHelpers.getField(radar, "mThread");
        radar.stop();
        radar.start(); // a quick pause and resume
        first.join(1000);
        assertFalse(first.isAlive());

        IdaKidInfo kid = new IdaKidInfo();
        kid.setName("Kai");
        kid.setCare(true);
        kid.setFound(true);
        kid.setNearestDistance(25); // of the 30 the radar reaches
        // drawFoundBLE reads the monitored kids through the static MainActivity.mainActivity. An
        // activity that is only built, not set up, is enough to hold the list set by reflection.
        MainActivity.mainActivity = Robolectric.buildActivity(MainActivity.class).get();
        ReflectionHelpers.setField(MainActivity.mainActivity, "mListDataOfMonitoringKids", Arrays.asList(kid));
        List<Double> rings = new ArrayList<>();
        // This canvas draws nothing; for each circle it records how far the centre lies from the
        // middle of a 500 by 500 view.
        Canvas canvas = new Canvas(Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                rings.add(Math.hypot(cx - 250, cy - 250));
            }
        };
        ReflectionHelpers.callInstanceMethod(radar, "drawFoundBLE",
                ClassParameter.from(Paint.class, new Paint()), ClassParameter.from(Canvas.class, canvas));
        radar.stop();
        assertEquals(1, rings.size());
        // A kid at 25 of the 30 the radar reaches sits 25 * 250 / 30 = 208.3 from the centre; the
        // tolerance of 2 allows for rounding in the drawing.
        assertEquals(25 * 250 / 30.0, rings.get(0), 2); // the default size is 500, its radius 250
    }

    @Test
    public void nearbyPlacesWithPhonesAreListedAndCalledFromTheMap() {
        // The simulated GPS fix is the point the places are searched around.
        standAt(22.5430, 114.0580);
        IdaKidInfo kid = new IdaKidInfo();
        kid.setName("Max");
        kid.setLatitude(22.5430);
        kid.setLongitude(114.0580);
        // a keeper asks for help from the SOS popup: lost and found offices nearby
        localSession.getSession().put(ConstantTable.SOS_KID_SESSION_INFO_4_SEND, kid);
        PopupRemoteHelpMethod popup = Robolectric.buildActivity(PopupRemoteHelpMethod.class).setup().get();
        popup.findViewById(R.id.call_llf).performClick();
        // The call_llf button starts the places screen, which is built here from the intent it
        // started.
        BDPropertyActivity places = Robolectric.buildActivity(BDPropertyActivity.class,
                shadowOf(popup).getNextStartedActivity()).setup().get();

        places.findViewById(R.id.showList).performClick();
        assertEquals(View.VISIBLE, places.findViewById(R.id.detailLinearlayout).getVisibility());
        ListView list = (ListView) places.findViewById(R.id.detailList);
        // The places arrive after setup, so the test waits until all three results that have a
        // phone are listed.
        Backend.waitFor(() -> list.getAdapter().getCount() == 3);
        View first = list.getAdapter().getView(0, null, list);
        // Each row shows the phone before the name.
        assertEquals("+86 755 0000 0102 Futian Cantonese Kitchen", text(first, R.id.name));
        for (int i = 0; i < 3; i++) { // the tea room has no phone
            assertTrue(!text(list.getAdapter().getView(i, null, list), R.id.name).contains("Tea Room"));
        }

        // Tapping a row opens that place's info window, a TextView added to the map view.
        first.findViewById(R.id.full_click).performClick();
        TextView window = infoWindow((ViewGroup) places.findViewById(R.id.mpv));
        assertEquals("Futian Cantonese Kitchen", window.getText().toString());
        window.performClick();
        Intent call = shadowOf(places).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Clicking the window starts ACTION_CALL with the place's phone as a tel: uri.
        assertEquals("tel:+86 755 0000 0102", call.getDataString());
    }

    @Test
    public void inChinaThePlacesComeFromBaiduAroundTheKid() {
        BDPropertyActivity places = openPlacesInChina();

        places.findViewById(R.id.showList).performClick();
        ListView list = (ListView) places.findViewById(R.id.detailList);
        // Only two of the Baidu results carry a phone.
        Backend.waitFor(() -> list.getAdapter().getCount() == 2); // the tea house has no phone
        View first = list.getAdapter().getView(0, null, list);
        // A place with two phones shows both, comma-separated, before its name.
        assertEquals("0755-00000102,0755-00000112 \u798f\u7530\u7ca4\u83dc\u9986", text(first, R.id.name));

        first.findViewById(R.id.full_click).performClick();
        TextView window = infoWindow((ViewGroup) places.findViewById(R.id.mpv));
        assertTrue(window.getText().toString().endsWith("\u798f\u7530\u7ca4\u83dc\u9986"));
        window.performClick();
        Intent call = shadowOf(places).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call dials only the first of the two numbers.
        assertEquals("tel:0755-00000102", call.getDataString());
    }

    @Test
    public void inChinaWithoutANetworkNoPlacesAreListed() {
        // With no active network, every Baidu search fails.
        shadowOf((ConnectivityManager) ct.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BDPropertyActivity places = openPlacesInChina();

        // Moving the main looper's clock on by a second lets all the failing searches run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // each keyword fails in turn
        assertEquals(0, ((ListView) places.findViewById(R.id.detailList)).getAdapter().getCount());
        // The screen stays open with an empty list rather than closing on the failures.
        assertFalse(places.isFinishing());
    }

    @Test
    public void googlePlacesAskedForBeforeTheMapIsReadyComeWithItAndOnlyTheirsAreCalled() {
        standAt(22.5430, 114.0580);
        IdaGoogleMap map = new IdaGoogleMap();
        List<IdaMapView.IdaPoiInfo> found = new ArrayList<>();
        // The places are asked for before setMap, so they have to be kept until a map exists.
        map.loadPoi(ct, 22.5430, 114.0580, found::addAll);
        shadowOf(Looper.getMainLooper()).idle();
        MapView view = new MapView(ct);
        // Setting the map delivers the three places found earlier.
        map.setMap(view, null);
        Backend.waitFor(() -> found.size() == 3);

        // the keeper opens a place's window, walks on to the station and looks again
        map.AddWindowInfo(found.get(0));
        TextView window = infoWindow(view);
        assertEquals("Futian Cantonese Kitchen", window.getText().toString());
        standAt(22.5370, 114.0510);
        found.clear();
        map.loadPoi(ct, 22.5370, 114.0510, found::addAll);
        Backend.waitFor(() -> found.size() == 2);
        // The window belongs to a place missing from the new results, so clicking it must start no
        // call.
        window.performClick(); // that place is no longer among them
        assertNull(shadowOf((Application) ct).getNextStartedActivity());
    }

    /** A phone set to China uses Baidu's map and its search around the kid (BD-09). */
    private BDPropertyActivity openPlacesInChina() {
        // Setting the country preference "c" to "CN" puts the screen in its China mode.
        ct.getSharedPreferences("ZENDARA_LANGUAGE", Context.MODE_PRIVATE).edit().putString("c", "CN").commit();
        IdaKidInfo kid = new IdaKidInfo();
        kid.setName("Bo");
        kid.setLatitude(22.5460);
        kid.setLongitude(114.0700);
        // The places screen reads the kid to search around from this session key.
        localSession.getSession().put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, kid);
        return Robolectric.buildActivity(BDPropertyActivity.class).setup().get();
    }

    private void standAt(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // The fix carries the current time, so it counts as recent.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) ct.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /**
     * Returns the last TextView among the map view's direct children, which the tests take to be
     * the info window; it fails the test when there is none.
     */
    private static TextView infoWindow(ViewGroup map) {
        TextView found = null;
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i) instanceof TextView) {
                found = (TextView) map.getChildAt(i);
            }
        }
        assertTrue("no info window on the map", found != null);
        return found;
    }
}
