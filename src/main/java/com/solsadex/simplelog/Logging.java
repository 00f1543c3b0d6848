package com.solsadex.simplelog;

import android.util.Log;

public final class Logging {
    private static final String TAG = "SimpleLog";

    private Logging() {
    }

    public static void e(String msg) {
        log(LogSeparator.ERROR, msg);
    }

    /**
     * The levels are declared in the same order as Log.DEBUG through Log.ERROR, so the ordinal
     * gives the priority.
     */
    private static void log(LogSeparator level, String msg) {
        Log.println(Log.DEBUG + level.ordinal(), TAG, msg);
    }
}
