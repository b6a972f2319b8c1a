/*
 * Holds one Gson instance that every getGson caller shares.
 */
package com.lanrato.riversdk.common.utils;

import com.google.gson.Gson;

public class GsonUtils {
    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }
}
