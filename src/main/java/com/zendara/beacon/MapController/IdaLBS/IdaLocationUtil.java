/*
 * Picks one location backend per process and hands it out. The constructor asks IdaMapTools for
 * the map mode and builds a BDLocationUtil for Baidu or a GMapLocationUtil for anything else.
 * getInstance caches that first instance, so the context passed first fixes the backend and later
 * contexts are ignored.
 */
package com.zendara.beacon.MapController.IdaLBS;

import android.content.Context;

import com.zendara.beacon.MapController.IdaLBS.baidu.BDLocationUtil;
import com.zendara.beacon.MapController.IdaLBS.gmap.GMapLocationUtil;
import com.zendara.beacon.MapController.IdaMapTools;

public class IdaLocationUtil {
    private static IdaLocationUtil mInstance = null;
    private Context mCt = null;
    private IdaLocationInterface idaLocationInterface = null;
    public enum MAPMODE{
        Baidu,
        Google
    };
    private MAPMODE mapmode = MAPMODE.Google;

    public IdaLocationUtil(Context context) {
        mCt = context;
        mapmode = IdaMapTools.getInstance().getMapType(context);
        if (mapmode == MAPMODE.Baidu) {
            idaLocationInterface = new BDLocationUtil(mCt);
        }
        else {
            idaLocationInterface = new GMapLocationUtil(mCt);
        }
    }

    /**
     * The null check is unsynchronized, and callers receive the backend implementation rather than
     * this wrapper.
     */
    public static IdaLocationInterface getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new IdaLocationUtil(context);
        }
        return mInstance.idaLocationInterface;
    }

}
