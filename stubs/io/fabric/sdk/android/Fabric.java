// Stand-in for Fabric, the crash-reporting service's starter, which is not served: it records and logs the kits it starts.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    public static final List<Object> kits = new ArrayList<>();

    public static void with(Context context, Object kit) {
        kits.add(kit);
        Log.i("Fabric", "crash reporting on for " + context.getPackageName());
    }
}
