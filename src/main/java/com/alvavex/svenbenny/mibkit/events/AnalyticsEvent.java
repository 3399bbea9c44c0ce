/*
 * One analytics hit: a screen tag, a description and a parameter map that starts empty.
 */
package com.alvavex.svenbenny.mibkit.events;

import java.util.HashMap;

public class AnalyticsEvent {
    public String mEventDescription;
    public String mScreenTag;
    public HashMap<String, String> mParameters = new HashMap<>();
}
