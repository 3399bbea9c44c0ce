/*
 * Sends each analytics event to AnalyticsServices under the name "Omniture" with the key given at
 * construction, and passes the event's screen tag, description and parameter map unchanged.
 */
package com.alvavex.svenbenny.applib.analytics;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

import analytics.AnalyticsServices;

public class OmnitureTracker implements AnalyticsTracker {
    private final String key;

    public OmnitureTracker(Context context, String key, String trackingServer, boolean offlineEnabled) {
        this.key = key;
    }

    @Override
    public void track(AnalyticsEvent event) {
        AnalyticsServices.send("Omniture", key, event.mScreenTag, event.mEventDescription, event.mParameters);
    }
}
