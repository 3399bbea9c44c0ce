/*
 * Holds a single action string for whoever subscribes to this event type.
 */
package com.alvavex.svenbenny.mibkit.events;

public class ScrubberEvent {
    public String mAction;
}
