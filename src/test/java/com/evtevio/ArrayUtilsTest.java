/*
 * Checks how ArrayUtils turns Device lists and JSON into React Native readable values, and turns
 * them back.
 */
package com.evtevio;

import static org.junit.Assert.assertEquals;

import com.braberix.api.ConnectionMethod;
import com.braberix.api.Device;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArrayUtilsTest {

    @Test
    public void devicesBecomeMapsKeyedByTheirFields() throws Exception {
        ReadableArray devices = ArrayUtils.getDevicesAsWritableArray(
                List.of(new Device("Till 1", "00:11:22:33:44:55", "1", ConnectionMethod.BLUETOOTH)));
        ReadableMap device = devices.getMap(0);
        assertEquals("Till 1", device.getString("name"));
        assertEquals("00:11:22:33:44:55", device.getString("address"));
        assertEquals("1", device.getString("port"));
        assertEquals("BLUETOOTH", device.getString("connectionMethod"));
        // A plain Bluetooth name becomes a map that holds that name under name.
        assertEquals("Till 2", ArrayUtils.getBluetoothDevicesAsWritableArray(List.of("Till 2")).getMap(0).getString("name"));
    }

    @Test
    public void jsonAndReactValuesConvertBothWays() throws Exception {
        JSONObject json = new JSONObject().put("big", 3000000000L).put("none", JSONObject.NULL)
                .put("list", new JSONArray().put(1).put(true)).put("inner", new JSONObject().put("d", 1.5));
        ReadableMap map = ArrayUtils.convertJsonToMap(json);
        // 3000000000 does not fit in an int, and the converted map holds it as a string.
        assertEquals("3000000000", map.getString("big"));
        // JSONObject.NULL comes through as the string null, not as a null value.
        assertEquals("null", map.getString("none"));
        assertEquals(ReadableType.Boolean, map.getArray("list").getType(1));
        assertEquals(1.5, map.getMap("inner").getDouble("d"), 0);

        JSONObject back = ArrayUtils.convertMapToJson(map);
        // Numbers come back from the map as doubles, so the integer 1 returns as 1.0.
        assertEquals(1.0, back.getJSONArray("list").get(0));
        JSONArray withNull = ArrayUtils.convertArrayToJson(ArrayUtils.convertJsonToArray(
                new JSONArray().put(1).put(new JSONObject()).put(2)));
        // The empty object in the middle keeps its place, so three elements go in and three come
        // out.
        assertEquals(3, withNull.length());
    }
}
