/*
 * Null-tolerant helpers: null and "" both count as empty, a null collection has size 0, and each
 * string-rendering method ends in String.valueOf.
 */
package com.lanrato.riversdk.common.utils;

import java.util.Collection;

public class CheckUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static int getSize(Collection<?> c) {
        return c == null ? 0 : c.size();
    }

    /**
     * Renders any object for a log line ("null" for null).
     */
    public static String toLogString(Object o) {
        return String.valueOf(o);
    }

    /**
     * describe, objectToString and stringify all forward to toLogString.
     */
    public static String describe(Object o) { return toLogString(o); }

    public static String objectToString(Object o) { return toLogString(o); }

    public static String stringify(Object o) { return toLogString(o); }
}
