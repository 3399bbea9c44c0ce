package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;

import com.alvavex.svenbenny.applib.analytics.AnalyticsManager;

import de.greenrobot.event.EventBus;

public class Initializer {
    /** Once per process: the AnalyticsManager starts listening for analytics events. */
    public static void init(Context context) {
        if (!EventBus.getDefault().isRegistered(AnalyticsManager.getInstance())) {
            EventBus.getDefault().register(AnalyticsManager.getInstance());
        }
    }
}
