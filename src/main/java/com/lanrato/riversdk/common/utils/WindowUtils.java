/*
 * Puts an activity's window into fullscreen by setting FLAG_FULLSCREEN under a mask of the same
 * flag.
 */
package com.lanrato.riversdk.common.utils;

import android.app.Activity;
import android.view.WindowManager;

public class WindowUtils {

    public static void setupWindow(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
