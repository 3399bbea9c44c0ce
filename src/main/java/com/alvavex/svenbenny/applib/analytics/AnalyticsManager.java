/*
 * Keeps one process-wide tracker list; once Initializer registers the singleton on the default
 * EventBus, each AnalyticsEvent goes to every tracker in list order.
 */
package com.alvavex.svenbenny.applib.analytics;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

/** Hands every AnalyticsEvent on the EventBus to each tracker set. */
public class AnalyticsManager {
    private static final AnalyticsManager instance = new AnalyticsManager();
    /**
     * Empty until setTrackers is called, so earlier events reach no one; setTrackers keeps the
     * given list itself, not a copy.
     */
    private List<AnalyticsTracker> trackers = new ArrayList<>();

    public static AnalyticsManager getInstance() {
        return instance;
    }

    public void setTrackers(List<AnalyticsTracker> trackers) {
        this.trackers = trackers;
    }

    public void onEvent(AnalyticsEvent event) {
        for (AnalyticsTracker tracker : trackers) {
            tracker.track(event);
        }
    }
}
