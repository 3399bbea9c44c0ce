/*
 * One analytics destination: AnalyticsManager calls track once for each event it receives.
 */
package com.alvavex.svenbenny.applib.analytics;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

public interface AnalyticsTracker {
    void track(AnalyticsEvent event);
}
