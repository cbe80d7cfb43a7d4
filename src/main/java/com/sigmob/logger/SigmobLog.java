package com.sigmob.logger;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log under one tag.
 */
public class SigmobLog {

    /**
     * Every message is logged under this one tag, so filtering on "sigmob" shows all SDK output.
     */
    private static final String TAG = "sigmob";

    public static void e(String message) {
        // String.valueOf writes a null message as the text "null".
        Log.e(TAG, String.valueOf(message));
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
