/*
 * Converts data between org.json objects and React Native bridge maps and arrays, in both
 * directions. The two list helpers turn each list element into JSON text with Gson, parse that
 * text into a JSONObject, and pass it to convertJsonToMap, so each element becomes one bridge map.
 * convertJsonToMap and convertJsonToArray call each other for nested values, and convertMapToJson
 * and convertArrayToJson do the same on the way back. No state is kept between calls; every method
 * builds a new result.
 */
package com.evtevio;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.Gson;
import com.braberix.api.Device;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrayUtils {



    public static WritableArray getBluetoothDevicesAsWritableArray(List<String> devices) throws JSONException {
        WritableArray writableArray = new WritableNativeArray();
        for (String device : devices) {
            // A new Gson is made for each element. The string "Reader1" becomes the map {"name":
            // "Reader1"}, so JavaScript gets one map with a single name key per device.
            Gson gson = new Gson();
            JSONObject json = new JSONObject(gson.toJson(Collections.singletonMap("name", device)));
            writableArray.pushMap(convertJsonToMap(json));

        }
        return writableArray;
    }

    public static WritableArray getDevicesAsWritableArray(List<Device> devices) throws JSONException {
        WritableArray writableArray = new WritableNativeArray();
        for (Device device : devices) {
            Gson gson = new Gson();
            // The keys in each map are whatever Gson writes for the Device object, and nested
            // objects inside it become nested maps.
            JSONObject json = new JSONObject(gson.toJson(device));
            writableArray.pushMap(convertJsonToMap(json));

        }
        return writableArray;
    }

    /**
     * Copies every key of the object into a new bridge map, choosing the put method by the value's
     * runtime type and recursing for nested objects and arrays.
     */
    public static WritableMap convertJsonToMap(JSONObject jsonObject) throws JSONException {
        WritableMap map = new WritableNativeMap();

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value));
            } else if (value instanceof  JSONArray) {
                map.putArray(key, convertJsonToArray((JSONArray) value));
            } else if (value instanceof  Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof  Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof  Double) {
                map.putDouble(key, (Double) value);
            } else if (value instanceof  String)  {
                map.putString(key, (String) value);
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    public static WritableArray convertJsonToArray(JSONArray jsonArray) throws JSONException {
        WritableArray array = new WritableNativeArray();

        // Elements are pushed in index order and use the same type order as convertJsonToMap, so
        // index i of the result matches index i of the input.
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(convertJsonToMap((JSONObject) value));
            } else if (value instanceof  JSONArray) {
                array.pushArray(convertJsonToArray((JSONArray) value));
            } else if (value instanceof  Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof  Integer) {
                array.pushInt((Integer) value);
            } else if (value instanceof  Double) {
                array.pushDouble((Double) value);
            } else if (value instanceof  String)  {
                array.pushString((String) value);
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }

    /**
     * Reads each key's bridge type and writes the matching JSON value, recursing into nested maps
     * and arrays.
     */
    public static JSONObject convertMapToJson(ReadableMap readableMap) throws JSONException {
        JSONObject object = new JSONObject();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                case Null:
                    // A null value keeps its key as JSONObject.NULL rather than dropping it.
                    object.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    object.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    // Bridge numbers are always read as double, so 3 from JavaScript is stored as
                    // 3.0.
                    object.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    object.put(key, readableMap.getString(key));
                    break;
                case Map:
                    object.put(key, convertMapToJson(readableMap.getMap(key)));
                    break;
                case Array:
                    object.put(key, convertArrayToJson(readableMap.getArray(key)));
                    break;
            }
        }
        return object;
    }

    public static JSONArray convertArrayToJson(ReadableArray readableArray) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < readableArray.size(); i++) {
            switch (readableArray.getType(i)) {
                // Null elements are skipped, not added, so [1, null, 2] becomes [1.0, 2.0] and the
                // later indices shift down by one.
                case Null:
                    break;
                case Boolean:
                    array.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    array.put(readableArray.getDouble(i));
                    break;
                case String:
                    array.put(readableArray.getString(i));
                    break;
                case Map:
                    array.put(convertMapToJson(readableArray.getMap(i)));
                    break;
                case Array:
                    array.put(convertArrayToJson(readableArray.getArray(i)));
                    break;
            }
        }
        return array;
    }
}
