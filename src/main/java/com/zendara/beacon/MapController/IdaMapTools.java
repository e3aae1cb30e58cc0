/*
 * Eagerly created singleton that picks the map backend from the country setting: "cn", in any
 * case, selects Baidu, and any other value selects Google. IdaLocationUtil calls getMapType once,
 * when it builds its backend.
 */
package com.zendara.beacon.MapController;

import android.content.Context;

import com.zendara.beacon.MapController.IdaLBS.IdaLocationUtil;
import com.zendara.beacon.util.framework.SettingService;

public class IdaMapTools {

    private static IdaMapTools ourInstance = new IdaMapTools();

    public static IdaMapTools getInstance() {
        return ourInstance;
    }

    private IdaMapTools() {
    }

    public IdaLocationUtil.MAPMODE getMapType(Context ct)
    {
        if (SettingService.getSettings().getCountry(ct).equalsIgnoreCase("cn")) {
            return IdaLocationUtil.MAPMODE.Baidu;
        }
        else {
            return IdaLocationUtil.MAPMODE.Google;
        }
    }
}
