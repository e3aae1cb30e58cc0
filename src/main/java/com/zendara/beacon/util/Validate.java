package com.zendara.beacon.util;

/**
 * Blank checks for strings and arrays.
 */
public class Validate {

    public static boolean isBlank(String str) {
        // Whitespace-only text counts as blank, because it is trimmed before the length check.
        return str == null || str.trim().length() == 0;
    }

    public static boolean isBlank(Object[] objs) {
        return objs == null || objs.length == 0;
    }
}
