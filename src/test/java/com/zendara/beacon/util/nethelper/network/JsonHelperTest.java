/*
 * Checks JsonHelper's conversion between JSON text and Java maps. Parsing keeps nested objects as
 * maps, arrays as lists, and JSON null as a present key with a null value; whole numbers come back
 * as Integer and fractional ones as Double. Text that is not a JSON object gives null, and output
 * from map2JsonString parses back to the same values.
 */
package com.zendara.beacon.util.nethelper.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsonHelperTest {

    @Test
    public void readsNestedObjectsAndArraysWithTheirNumberTypes() {
        Map map = JsonHelper.JsonString2Map(
                "{\"kid\":{\"id\":7,\"distance\":114.0,\"devs\":[{\"mac\":\"AA\"},null]},\"ok\":true,\"none\":null}");
        // The nested object must come back as a HashMap, or this cast throws.
        HashMap kid = (HashMap) map.get("kid");
        assertEquals(Integer.valueOf(7), kid.get("id"));
        assertEquals(Double.valueOf(114.0), kid.get("distance"));
        List devs = (List) kid.get("devs");
        assertEquals("AA", ((Map) devs.get(0)).get("mac"));
        assertNull(devs.get(1));
        assertEquals(Boolean.TRUE, map.get("ok"));
        assertTrue(map.containsKey("none"));
        assertNull(map.get("none"));
    }

    @Test
    public void badTextGivesNull() {
        assertNull(JsonHelper.JsonString2Map("<html>error</html>"));
        // A top-level array is not an object, so it gives null just as the HTML text and the null
        // input do.
        assertNull(JsonHelper.JsonString2Map("[1,2]"));
        assertNull(JsonHelper.JsonString2Map(null));
    }

    @Test
    public void nestedMapsGoBackToJsonText() {
        Map<String, Object> report = new HashMap<String, Object>();
        report.put("distance", 2.5);
        report.put("uploaded_by_id", 3);
        Map<String, Object> kids = new HashMap<String, Object>();
        // The number-like key stays a string key after the round trip, and the nested values keep
        // their Double and Integer types.
        kids.put("12", report);
        Map back = JsonHelper.JsonString2Map(JsonHelper.map2JsonString(kids));
        assertEquals(Double.valueOf(2.5), ((Map) back.get("12")).get("distance"));
        assertEquals(Integer.valueOf(3), ((Map) back.get("12")).get("uploaded_by_id"));
    }
}
