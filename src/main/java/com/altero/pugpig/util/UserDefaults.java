package com.altero.pugpig.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;

/**
 * User settings (NSUserDefaults-like) kept in the application's SharedPreferences.
 */
public class UserDefaults {

    private final SharedPreferences prefs;

    public UserDefaults() {
        // Falls back to a private preferences file when the Application has none yet. With no
        // context either, prefs stays null: reads give null, false or 0, and writes do nothing.
        SharedPreferences p = Application.preferences();
        if (p == null) {
            Context context = DataUtils.context();
            if (context != null) {
                p = context.getSharedPreferences("Pugpig.Application", Context.MODE_PRIVATE);
            }
        }
        prefs = p;
    }

    /**
     * The value as a String (other types via toString), or null when unset.
     */
    public String stringForKey(String key) {
        Object o = objectForKey(key);
        // Values stored under other types still read as text: a stored int 3 gives "3".
        return o == null ? null : o.toString();
    }

    public boolean boolForKey(String key) {
        return Dictionary.boolValue(objectForKey(key));
    }

    /**
     * The value as a float; 0 when unset or not a number.
     */
    public float floatForKey(String key) {
        Object o = objectForKey(key);
        if (o instanceof Number) {
            return ((Number) o).floatValue();
        }
        // Strings are read for their leading number: "2.5x" gives 2.5.
        return o instanceof String ? StringUtils.stringFloatValue((String) o) : 0f;
    }

    /**
     * Stores a String, Boolean, Integer, Long or Float (other values as their String form); null
     * removes the key.
     */
    public void setObject(Object value, String key) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor e = prefs.edit();
        if (value == null) {
            e.remove(key);
        } else if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            e.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            e.putLong(key, (Long) value);
        } else if (value instanceof Float || value instanceof Double) {
            // Doubles are narrowed to float, so they lose precision and read back through
            // floatForKey.
            e.putFloat(key, ((Number) value).floatValue());
        } else {
            e.putString(key, value.toString());
        }
        // apply() updates the in-memory values at once and writes to disk in the background. This
        // is why synchronize has nothing to do.
        e.apply();
    }

    public void setBool(boolean value, String key) {
        setObject(value, key);
    }

    public void setFloat(float value, String key) {
        setObject(value, key);
    }

    /**
     * Changes are saved as they are made; this is kept for callers that ask for a save.
     */
    public void synchronize() {
    }

    private Object objectForKey(String key) {
        // getAll() returns a value whatever type it was stored as, which lets the typed getters
        // convert it.
        return prefs == null ? null : prefs.getAll().get(key);
    }
}
