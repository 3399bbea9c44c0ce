/*
 * Carries a link destination; BaseActivity's handler for it does nothing.
 */
package com.alvavex.svenbenny.mibkit.events;

public class InternalLinkEvent {
    public String mDestination;
}
