/*
 * Converts between JSON text and plain Java collections in both directions. JsonString2Map parses
 * text into a JSONObject, and toMap walks it, sending each value through fromJson, which recurses
 * into nested objects and arrays and normalises numbers. map2JsonString goes the other way:
 * toJSONObject and toJson rebuild JSONObject and JSONArray from Maps and Collections, with null
 * written as JSONObject.NULL. Neither direction keeps key order, because results are HashMaps.
 */
package com.zendara.beacon.util.nethelper.network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns server JSON into plain Java values and back: objects become HashMap, arrays List,
 * whole numbers Integer (Long when too big), decimals Double, JSON null null.
 */
public class JsonHelper {

    /**
     * Returns null when the text is null or is not a JSON object.
     */
    public static Map JsonString2Map(String json) {
        if (json == null) {
            return null;
        }
        // A parse error, including text that is valid JSON but not an object such as "[1,2]", is
        // caught here and turned into null.
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public static String map2JsonString(Map map) {
        return toJSONObject(map).toString();
    }

    /**
     * Public so callers holding a parsed JSONObject can skip the string step; nested values are
     * converted through fromJson.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    /**
     * JSONObject.NULL is a sentinel object, so it is matched by identity before the type checks.
     * Integer, String and Boolean values match no branch and come back unchanged.
     */
    private static Object fromJson(Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        } else if (value instanceof BigDecimal || value instanceof Float) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Long || value instanceof BigInteger) {
            // A long that survives the round trip through int becomes an Integer: 5 gives Integer
            // 5, while 3000000000 casts to -1294967296, fails the comparison and stays a Long.
            long l = ((Number) value).longValue();
            return (l == (int) l) ? Integer.valueOf((int) l) : Long.valueOf(l);
        }
        return value;
    }

    private static JSONObject toJSONObject(Map map) {
        JSONObject object = new JSONObject();
        try {
            // Keys pass through String.valueOf, so an Integer key 7 is written as "7". On a
            // JSONException the stack trace is printed and the object built so far is returned.
            for (Object key : map.keySet()) {
                object.put(String.valueOf(key), toJson(map.get(key)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * A null becomes JSONObject.NULL so the key is still written. Other values, arrays included,
     * are put as they are.
     */
    private static Object toJson(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof Map) {
            return toJSONObject((Map) value);
        } else if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection) value) {
                array.put(toJson(item));
            }
            return array;
        }
        return value;
    }
}
