package com.zendara.beacon.jpush;

public class JPushUtil {
    /**
     * True for null, "" and a string of blanks only.
     */
    public static boolean isEmpty(String s) {
        // trim drops every char up to a space, so tabs and newlines count as blanks.
        return s == null || s.trim().length() == 0;
    }
}
