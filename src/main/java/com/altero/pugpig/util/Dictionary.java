package com.altero.pugpig.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A mutable String to Object map (NSMutableDictionary-like). Storing a null value removes the key.
 * Dictionaries of plist types (Dictionary, List, String, Number, Boolean, Date, byte[]) can be
 * written to and read from XML property list files.
 */
public class Dictionary implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Insertion order is kept for allKeys. Every access here is synchronized on this map.
     */
    private final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

    public Dictionary() {
    }

    /**
     * Builds a dictionary from {value, key, value, key, ...}; pairs with a null value are skipped.
     */
    public static Dictionary withObjectsAndKeys(Object... valueKeyPairs) {
        Dictionary d = new Dictionary();
        if (valueKeyPairs != null) {
            // A trailing unpaired element is ignored. Example: {v1, "a", v2} stores only "a". Keys
            // are stored via toString.
            for (int i = 0; i + 1 < valueKeyPairs.length; i += 2) {
                Object key = valueKeyPairs[i + 1];
                if (valueKeyPairs[i] != null && key != null) {
                    d.setObject(valueKeyPairs[i], key.toString());
                }
            }
        }
        return d;
    }

    /**
     * Reads a dictionary from an XML property list file; null when missing, unreadable or not a
     * dictionary.
     */
    public static Dictionary withContentsOfFile(String path) {
        Object o = PropertyList.withContentsOfFile(path);
        return o instanceof Dictionary ? (Dictionary) o : null;
    }

    /**
     * Writes the dictionary as an XML property list file; false on failure.
     */
    public boolean writeToFile(String path) {
        return PropertyList.writeToFile(this, path);
    }

    /**
     * The value for the key. A key not present that contains dots is followed as a key path
     * through nested dictionaries; a list on the way yields the list of its elements' values.
     */
    public Object objectForKey(String key) {
        synchronized (map) {
            Object value = map.get(key);
            // A literal key wins. A key path is followed only when the key is absent and contains
            // a dot. Example: "a.b" stored as a key returns its own value.
            if (value != null || key == null || map.containsKey(key) || key.indexOf('.') < 0) {
                return value;
            }
        }
        // Runs outside this lock. The walk locks each nested dictionary in turn, never two at
        // once.
        return valueForKeyPath(this, key);
    }

    public void setObject(Object value, String key) {
        synchronized (map) {
            if (value == null) {
                map.remove(key);
            } else {
                map.put(key, value);
            }
        }
    }

    public void removeObjectForKey(String key) {
        synchronized (map) {
            map.remove(key);
        }
    }

    public void addEntriesFromDictionary(Dictionary other) {
        // Merging into itself is skipped. Other is copied under its own lock and then put under
        // this one, so both locks are never held together. Two dictionaries merging into each
        // other cannot deadlock.
        if (other != null && other != this) {
            HashMap<String, Object> copy;
            synchronized (other.map) {
                copy = new HashMap<String, Object>(other.map);
            }
            synchronized (map) {
                map.putAll(copy);
            }
        }
    }

    /**
     * Boolean values as they are; numbers are true when non-zero; strings "true"/"yes" (any case)
     * or a non-zero number are true.
     */
    public boolean boolForKey(String key) {
        return boolValue(objectForKey(key));
    }

    public void setBool(boolean value, String key) {
        setObject(value, key);
    }

    public int intForKey(String key) {
        Object o = objectForKey(key);
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        // Strings are parsed by StringUtils. Any other type gives 0.
        return o instanceof String ? StringUtils.stringIntegerValue((String) o) : 0;
    }

    public float floatForKey(String key) {
        Object o = objectForKey(key);
        if (o instanceof Number) {
            return ((Number) o).floatValue();
        }
        return o instanceof String ? StringUtils.stringFloatValue((String) o) : 0f;
    }

    /**
     * The value as a String (a non-String value via toString), or null.
     */
    public String stringForKey(String key) {
        Object o = objectForKey(key);
        return o == null ? null : o.toString();
    }

    public int count() {
        synchronized (map) {
            return map.size();
        }
    }

    /**
     * The keys (Strings), in insertion order.
     */
    public ArrayList allKeys() {
        synchronized (map) {
            // The keys are copied, so the list can be iterated while the dictionary changes.
            return new ArrayList<String>(map.keySet());
        }
    }

    /**
     * The live backing map.
     */
    public HashMap<String, Object> map() {
        // Access through the returned map bypasses this class's locking unless callers synchronize
        // on it.
        return map;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when the entries are equal, regardless of insertion order.
        return o instanceof Dictionary && ((Dictionary) o).map.equals(map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }

    static boolean boolValue(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            // NaN is not equal to 0, so it counts as true.
            return ((Number) o).doubleValue() != 0;
        }
        if (o instanceof String) {
            String s = ((String) o).trim();
            // Example: "Yes" and "2" are true. "0", "no" and "" are false.
            return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || StringUtils.stringIntegerValue(s) != 0;
        }
        return false;
    }

    private static Object valueForKeyPath(Object object, String path) {
        int dot = path.indexOf('.');
        String first = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        if (object instanceof Dictionary) {
            Object value;
            Map<String, Object> m = ((Dictionary) object).map;
            synchronized (m) {
                value = m.get(first);
            }
            // The walk stops at the end of the path or at a missing value.
            return rest == null || value == null ? value : valueForKeyPath(value, rest);
        }
        if (object instanceof List) {
            ArrayList<Object> result = new ArrayList<Object>();
            for (Object element : (List<?>) object) {
                // The whole remaining path is applied to each element. Example: "items.name" over
                // two dictionaries gives a list of two names. Elements that are not dictionaries
                // give null entries.
                result.add(valueForKeyPath(element, path));
            }
            return result;
        }
        // A scalar cannot be walked into.
        return null;
    }
}
