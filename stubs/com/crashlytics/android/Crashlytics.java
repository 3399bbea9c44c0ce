// Stand-in for the Crashlytics crash-reporting kit, which is not served: it records and logs the keys it is given.
package com.crashlytics.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Crashlytics {
    public static final Map<String, String> keys = new LinkedHashMap<>();

    public static void setString(String key, String value) {
        keys.put(key, value);
        Log.i("Crashlytics", key + " = " + value);
    }
}
