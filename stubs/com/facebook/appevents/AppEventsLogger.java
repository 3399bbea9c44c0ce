// Stand-in for Facebook's app-events logger (an ad service, not rebuilt): it only logs when the app is shown and hidden.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context) {
        Log.i("Facebook", "app shown");
    }

    public static void deactivateApp(Context context) {
        Log.i("Facebook", "app hidden");
    }
}
