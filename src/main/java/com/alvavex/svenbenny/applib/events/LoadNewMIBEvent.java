/*
 * Asks BaseActivity to open the issue at mMIBPath from the given vertical and block ids.
 */
package com.alvavex.svenbenny.applib.events;

public class LoadNewMIBEvent {
    public String mMIBPath;
    public String mStartVerticalId;
    public String mStartBlockId;
}
