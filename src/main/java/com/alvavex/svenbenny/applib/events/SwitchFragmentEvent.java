/*
 * Names the fragment to show; BaseActivity leaves its handler abstract.
 */
package com.alvavex.svenbenny.applib.events;

public class SwitchFragmentEvent {
    public String fragment;
}
