/*
 * Sends each analytics event to AnalyticsServices under the name "Localytics" with the key given
 * at construction, and passes the event's screen tag, description and parameter map unchanged.
 */
package com.alvavex.svenbenny.applib.analytics;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

import analytics.AnalyticsServices;

public class LocalyticsTracker implements AnalyticsTracker {
    private final String key;

    public LocalyticsTracker(Context context, String key, String senderId, boolean pushEnabled) {
        this.key = key;
    }

    @Override
    public void track(AnalyticsEvent event) {
        AnalyticsServices.send("Localytics", key, event.mScreenTag, event.mEventDescription, event.mParameters);
    }
}
