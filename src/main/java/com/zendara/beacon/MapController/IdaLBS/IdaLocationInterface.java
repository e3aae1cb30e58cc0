/*
 * Defines the location API the map layer uses whatever the backend: start and stop monitoring,
 * read the cached position and address, reverse-geocode a coordinate pair with the result
 * delivered to IdaGeodecodeCallBack, and return converted coordinates.
 */
package com.zendara.beacon.MapController.IdaLBS;

public interface IdaLocationInterface {
    void startMonitor();
    void stopMonitor();
    void initParams();
    void geodecode(double x, double y, IdaGeodecodeCallBack call);
    double getLatitude();
    double getLongitude();
    String getAddress();
    IdaPoint GCJ02ToBD09ll(double lat, double lng);

    /**
     * Plain mutable coordinate pair; GMapLocationUtil puts latitude in x and longitude in y.
     */
    class IdaPoint {
        public double x;
        public double y;
        public IdaPoint(double x, double y) {
            this.x  = x;
            this.y  = y;
        }
    }
    public interface IdaGeodecodeCallBack {
        void onGeodecodeFinish(String address);
    }
}
