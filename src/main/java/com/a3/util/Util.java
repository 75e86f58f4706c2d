package com.a3.util;

import android.app.Activity;
import android.view.WindowManager;

public class Util {
    /** Shows the activity's window over the status bar. */
    public static void openFullScreenModel(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
