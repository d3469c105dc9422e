/*
 * Turns UTF-8 JSON bytes into plain Java values. The org.json tokener reads one value, and convert
 * then walks it recursively, so nested objects and arrays are converted at every depth.
 */
package com.altero.pugpig.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

public class PPJSONSerialization {

    /**
     * Parses UTF-8 JSON: objects become Dictionary, arrays ArrayList, integral numbers Integer (Long
     * when too big), other numbers Double; JSON null values are left out of objects.
     */
    public static Object JSONObjectWithData(byte[] data) throws JSONException {
        if (data == null) {
            throw new JSONException("No data");
        }
        Object value = new JSONTokener(new String(data, StandardCharsets.UTF_8)).nextValue();
        return convert(value);
    }

    private static Object convert(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            Dictionary d = new Dictionary();
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                d.setObject(convert(o.get(key)), key);
            }
            return d;
        }
        if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>(a.length());
            for (int i = 0; i < a.length(); i++) {
                list.add(convert(a.get(i)));
            }
            return list;
        }
        // A JSON null becomes Java null. Inside an array it stays as a null element; inside an
        // object it is passed to setObject as null.
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            double dv = n.doubleValue();
            // A whole-valued double counts as integral only below 9.0e15, where doubles are still
            // exact (2^53 is about 9.007e15). For example, 3.0 becomes Integer 3, 2.5 stays
            // Double, and 1e16 stays Double.
            if (n instanceof Integer || n instanceof Long || (dv == Math.rint(dv) && !Double.isInfinite(dv)
                    && Math.abs(dv) < 9.0e15)) {
                long l = n.longValue();
                // Integral values are narrowed to int when they fit. For example, 5000000000 is
                // outside the int range and stays Long.
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                    return (int) l;
                }
                return l;
            }
            return dv;
        }
        return value;
    }
}
