/*
 * Robolectric tests of BDLocationUtil's coordinate handling. The first starts monitoring, feeds
 * one GPS fix through the shadow LocationManager and expects the stored position to equal
 * WGS84ToGCJ02's conversion of the same point. The second checks GCJ02ToBD09ll against the same
 * transform, recomputed independently in the test.
 */
package com.zendara.beacon.MapController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zendara.beacon.MapController.IdaLBS.IdaLocationInterface.IdaPoint;
import com.zendara.beacon.MapController.IdaLBS.baidu.BDLocationUtil;
import com.zendara.beacon.MapController.IdaMap.WGS84ToGCJ02;
import com.zendara.beacon.util.ConstantTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BDLocationUtilTest {

    @Test
    public void gpsFixFromLocationManagerIsKeptInGcj02() {
        Context ct = RuntimeEnvironment.getApplication();
        // These are static settings, so they are set before the util is built; otherwise a value
        // left behind by another test would carry over.
        ConstantTable.LOCATION_MODE = 0;
        ConstantTable.LOCATION_MODE_BY_USER = false;
        BDLocationUtil util = new BDLocationUtil(ct);
        util.startMonitor();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5431);
        fix.setLongitude(114.0579);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) ct.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The simulated fix reaches the listener through the main looper, so it has to be idled
        // before reading.
        shadowOf(Looper.getMainLooper()).idle();

        IdaPoint gcj = WGS84ToGCJ02.getInstance().transformFromWGSToGCJ(22.5431, 114.0579);
        // Shenzhen is inside China, so the GCJ-02 shift is hundreds of metres.
        assertTrue(Math.abs(gcj.y - 114.0579) > 0.001);
        // IdaPoint keeps latitude in x and longitude in y, which is how both tests compare it.
        assertEquals(gcj.x, util.getLatitude(), 1e-9);
        assertEquals(gcj.y, util.getLongitude(), 1e-9);
        util.stopMonitor();
    }

    @Test
    public void gcj02PointConvertsToBd09() {
        double lat = 39.908823;
        double lng = 116.397470;
        // The expected BD-09 point: take the distance and angle of (lng, lat), perturb each by
        // small sine and cosine terms, then shift by 0.0065 in longitude and 0.006 in latitude.
        double xPi = Math.PI * 3000.0 / 180.0;
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * xPi);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * xPi);
        double bdLng = z * Math.cos(theta) + 0.0065;
        double bdLat = z * Math.sin(theta) + 0.006;

        IdaPoint bd = new BDLocationUtil(RuntimeEnvironment.getApplication()).GCJ02ToBD09ll(lat, lng);

        assertEquals(bdLat, bd.x, 1e-6);
        assertEquals(bdLng, bd.y, 1e-6);
    }
}
