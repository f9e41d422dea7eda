// Stand-in for the Flurry analytics SDK, which no registry here serves. It keeps the two calls the
// app makes and only logs the session start and end; nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private FlurryAgent() { }

    /**
     * apiKey is ignored here, whereas the real SDK uses it to identify the app's sessions.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.i("FlurryAgent", "session started for " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.i("FlurryAgent", "session ended for " + context.getClass().getSimpleName());
    }
}
