/*
 * Sends each analytics event to AnalyticsServices under the name "Google Analytics" with the key
 * given at construction, and passes the event's screen tag, description and parameters unchanged.
 */
package com.alvavex.svenbenny.applib.analytics;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

import analytics.AnalyticsServices;

public class GoogleAnalyticsTracker implements AnalyticsTracker {
    private final String key;

    public GoogleAnalyticsTracker(Context context, String key) {
        this.key = key;
    }

    @Override
    public void track(AnalyticsEvent event) {
        AnalyticsServices.send("Google Analytics", key, event.mScreenTag, event.mEventDescription, event.mParameters);
    }
}
