/*
 * As activity lifecycle callbacks, it records the activity that sits between its resume and its
 * pause, in one process-wide instance; the other hooks are empty. onActivityResult is not a
 * lifecycle callback and only logs the request, the result and the current activity.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.alvavex.svenbenny.mibkit.utils.Logger;

/** Knows the resumed activity, and sees activity results before the activity does. */
public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {
    final static String logTag = LifecycleHandler.class.getSimpleName();
    private static final LifecycleHandler instance = new LifecycleHandler();
    private Activity resumedActivity;

    public static LifecycleHandler getInstance() {
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resumedActivity is null when no activity is resumed, and the log line then names null.
        Logger.i(logTag, "Result " + resultCode + " of request " + requestCode + " for " + resumedActivity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only its own record, so a late pause from an older activity does not wipe out the
        // newer resumed one.
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
