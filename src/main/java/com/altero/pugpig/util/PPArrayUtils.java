package com.altero.pugpig.util;

import java.util.ArrayList;

public class PPArrayUtils {

    /**
     * True when both are null, or both have the same size and equal elements in the same order.
     */
    public static boolean arraysAreEqual(ArrayList a, ArrayList b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            Object x = a.get(i);
            Object y = b.get(i);
            // Elements are compared with equals; a null element matches only null. For example [1,
            // null] equals [1, null], but not [null, 1].
            if (x == null ? y != null : !x.equals(y)) {
                return false;
            }
        }
        return true;
    }
}
