/*
 * Eager singleton that shifts a WGS-84 latitude/longitude into GCJ-02. Points outside a rough
 * China bounding box are returned unchanged. For the rest, two polynomial-plus-sine functions of
 * the offset from 105°E, 35°N give shifts in metres. These are converted to degrees using the
 * ellipsoid's radii of curvature at that latitude and added to the input.
 */
package com.zendara.beacon.MapController.IdaMap;

import com.zendara.beacon.MapController.IdaLBS.IdaLocationInterface;

public class WGS84ToGCJ02
{
    private static WGS84ToGCJ02 ourInstance = new WGS84ToGCJ02();

    public static WGS84ToGCJ02 getInstance() {
        return ourInstance;
    }

    private WGS84ToGCJ02() {
    }

    private static final double pi = 3.14159265358979324;// π
    private static final double semiMajorAxis = 6378245.0;// 长半轴（赤道半径）
    private static final double eccentricitySquared = 0.00669342162296594323;// 偏心率平方

    public IdaLocationInterface.IdaPoint transformFromWGSToGCJ(double wgLat, double wgLon)
    {
        IdaLocationInterface.IdaPoint adjustLoc = new IdaLocationInterface.IdaPoint(wgLat, wgLon);
        // The returned IdaPoint keeps x as latitude and y as longitude.
        if (isLocationOutOfChina(wgLat, wgLon))
        {
            return adjustLoc;//out of china
        }
        double adjustLat = transformLatWithXY(wgLon - 105.0, wgLat - 35.0);
        double adjustLon = transformLonWithXY(wgLon - 105.0, wgLat - 35.0);
        double radLat = wgLat / 180.0 * pi;
        double magic = Math.sin(radLat);
        magic = 1 - eccentricitySquared * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // a(1−e²)/(1−e²sin²φ)^1.5 is the meridian radius of curvature; multiplied by π/180 it
        // gives metres per degree of latitude, which turns the metre shift into degrees.
        adjustLat = (adjustLat * 180.0) / ((semiMajorAxis * (1 - eccentricitySquared)) / (magic * sqrtMagic) * pi);
        // a/√(1−e²sin²φ)·cosφ is the radius of the parallel, giving metres per degree of longitude
        // at this latitude.
        adjustLon = (adjustLon * 180.0) / (semiMajorAxis / sqrtMagic * Math.cos(radLat) * pi);
        adjustLoc.x = wgLat + adjustLat;
        adjustLoc.y = wgLon + adjustLon;
        return adjustLoc;
    }

    public boolean isLocationOutOfChina(double lat, double lon)
    {
        // A plain rectangle: longitude 72.004–137.8347 and latitude 0.8293–55.8271. For example
        // lat 40, lon 140 falls outside and is returned unshifted.
        if (lon < 72.004 || lon > 137.8347)
            return true;
        if (lat < 0.8293 || lat > 55.8271)
            return true;
        return false;
    }

    /**
     * x is longitude minus 105 and y is latitude minus 35, both in degrees.
     */
    public double transformLatWithXY(double x, double y)
    {
        double lat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        lat += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        lat += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        lat += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return lat;
    }

    public double transformLonWithXY(double x, double y)
    {
        double lon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        lon += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        lon += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        lon += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return lon;
    }
}
