package com.dallavan.callrecorder.util;

import android.util.Log;

/** The app's log, under one tag unless a tag is given. */
public class Logger {

    private static final String TAG = "CallRecorder";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
