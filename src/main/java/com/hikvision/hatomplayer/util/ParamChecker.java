/*
 * Throws NullPointerException with the given message when value is null.
 */
package com.hikvision.hatomplayer.util;

public class ParamChecker {
    public static void checkNotNull(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }
}
