/*
 * Walks a Bundle key by key and converts each value recursively, so nested Bundles, collections
 * and arrays at any depth come out as JSON objects and arrays.
 */
package com.midara.push;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * Converts a push's extras to JSON: nested Bundles become objects, lists and arrays become arrays.
 */
public class BundleJSONConverter {
    public static JSONObject convertToJSON(Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            json.put(key, toJSONValue(bundle.get(key)));
        }
        return json;
    }

    private static Object toJSONValue(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Bundle) {
            return convertToJSON((Bundle) value);
        }
        if (value instanceof String || value instanceof Boolean || value instanceof Number || value instanceof Character) {
            // A Character becomes a one-letter string, so 'x' becomes "x"; strings, booleans and
            // numbers are kept as they are.
            return value instanceof Character ? value.toString() : value;
        }
        JSONArray array = new JSONArray();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                array.put(toJSONValue(item));
            }
            return array;
        }
        // Reflection covers primitive arrays too, so int[]{1, 2} becomes [1, 2].
        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJSONValue(Array.get(value, i)));
            }
            return array;
        }
        // Any other type aborts the whole conversion, not just this key.
        throw new JSONException("Unsupported type: " + value.getClass());
    }
}
