package com.zendara.beacon.util.localsession;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide key to object map that hands objects from one screen to the next. Null values are
 * kept.
 */
public class localSession {

    /**
     * One eager instance. Every method locks on it, so puts and gets from any thread see one map.
     */
    private static final localSession session = new localSession();
    private final Map<String, Object> values = new HashMap<String, Object>();

    public static localSession getSession() {
        return session;
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    public synchronized void remove(String key) {
        values.remove(key);
    }
}
