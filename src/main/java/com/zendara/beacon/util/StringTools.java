package com.zendara.beacon.util;

import android.content.Context;

public class StringTools {
	
	/**
	 * Looks up a string resource by name; returns an empty string when it does not exist.
	 */
	public static String getResourceString(Context context, String sName) {
		// The lookup always uses the fixed package name rather than the context's own package.
		int stringId = context.getResources().getIdentifier(sName, "string",
				"com.zendara.beacon");
		// Zero means no resource has that name; the empty string lets callers avoid a lookup
		// exception.
		return stringId == 0 ? ""
				: context.getResources().getString(stringId);
	}
	
}
