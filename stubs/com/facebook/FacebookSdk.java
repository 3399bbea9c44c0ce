// Stand-in for the Facebook SDK (an ad and sign-in service, not rebuilt): it only logs.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
        Log.i("Facebook", "sdk initialized for " + context.getPackageName());
    }
}
