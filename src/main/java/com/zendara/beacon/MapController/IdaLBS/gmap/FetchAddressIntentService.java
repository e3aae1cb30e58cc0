/*
 * Background service that receives a Location in an Intent extra for address lookup. GMapConstants
 * holds the result codes and the extra keys, each key prefixed by the service's qualified class
 * name. GMapLocationUtil.startIntentService_BK sends the Location under LOCATION_DATA_EXTRA.
 */
package com.zendara.beacon.MapController.IdaLBS.gmap;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

public class FetchAddressIntentService extends IntentService {

    public final class GMapConstants {
        public static final int SUCCESS_RESULT = 0;

        public static final int FAILURE_RESULT = 1;

        public static final String PACKAGE_NAME = "com.zendara.beacon.MapController.IdaLBS.gmap.FetchAddressIntentService";

        public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";

        public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";

        public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";
    }

    public FetchAddressIntentService() {
        // The name passed to IntentService labels its worker thread.
        super(FetchAddressIntentService.GMapConstants.PACKAGE_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time, and stops itself
        // when the queue is empty.
        Log.e("FetchAd", "-----------handle--------------------");
        // Get the location passed to this service through an extra.
        Location location = intent.getParcelableExtra(
                FetchAddressIntentService.GMapConstants.LOCATION_DATA_EXTRA);
    }

}
