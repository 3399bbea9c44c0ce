/*
 * An event with no fields: posting it is the whole message.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

public class SubscriptionPopupEvent {
}
