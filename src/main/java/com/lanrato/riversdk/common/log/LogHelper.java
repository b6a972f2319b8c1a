/*
 * Static shorthands over android.util.Log, one per level; the varargs info overload logs all its
 * arguments as one list string.
 */
package com.lanrato.riversdk.common.log;

import android.util.Log;

import com.lanrato.riversdk.common.utils.CheckUtils;

import java.util.Arrays;

public class LogHelper {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Logs the given values, e.g. a call's arguments.
     */
    public static void i(String tag, Object... args) {
        // Arrays.asList gives the arguments a readable form such as [a, 1, null].
        Log.i(tag, CheckUtils.toLogString(Arrays.asList(args)));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
