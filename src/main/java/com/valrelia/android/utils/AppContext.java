package com.valrelia.android.utils;

import android.content.Context;

/**
 * The application context, for code that has none of its own.
 */
public class AppContext {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
