// Stand-in for the BugSense crash-report SDK, for running the app here; not the real SDK. It only logs.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

    private static final String TAG = "BugSenseHandler";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started for " + context.getPackageName());
    }

    public static void startSession(Context context) {
        Log.d(TAG, "session started for " + context.getPackageName());
    }
}
