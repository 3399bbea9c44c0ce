/*
 * Sends each analytics event to AnalyticsServices under the name "Flurry" with the key given at
 * construction, and passes the event's screen tag, description and parameters unchanged.
 */
package com.alvavex.svenbenny.applib.analytics;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

import analytics.AnalyticsServices;

public class FlurryTracker implements AnalyticsTracker {
    private final String key;

    public FlurryTracker(Context context, String key) {
        this.key = key;
    }

    @Override
    public void track(AnalyticsEvent event) {
        AnalyticsServices.send("Flurry", key, event.mScreenTag, event.mEventDescription, event.mParameters);
    }
}
