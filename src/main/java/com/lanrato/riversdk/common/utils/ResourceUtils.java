package com.lanrato.riversdk.common.utils;

import android.content.Context;

public class ResourceUtils {

    /**
     * The app's string resource of that name, or the name itself when the app has none.
     */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? name : context.getString(id);
    }
}
