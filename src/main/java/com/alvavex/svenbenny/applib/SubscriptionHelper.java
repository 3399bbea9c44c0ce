/*
 * Fetches the user's consent flag from the fulfillment server on a new thread, and hands either
 * the answer or the failure to one of two callbacks on the main looper.
 */
package com.alvavex.svenbenny.applib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alvavex.svenbenny.serviceplus.FulfillmentManager;

import org.json.JSONObject;

import java.util.function.Consumer;

public class SubscriptionHelper {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SubscriptionHelper(Context context) {
        this.context = context;
    }

    /** Asks the fulfillment server for the user's consent off the main thread; answers on the main thread. */
    public void getConsent(Consumer<Boolean> consent, Consumer<Throwable> error) {
        new Thread(() -> {
            try {
                // The body must be a JSON object with a boolean "consent"; a non-200 answer, bad
                // JSON or a missing key each throw and reach the error callback instead.
                final boolean given = new JSONObject(FulfillmentManager.request(context, "GET", "consent")).getBoolean("consent");
                mainHandler.post(() -> consent.accept(given));
            } catch (Exception e) {
                mainHandler.post(() -> error.accept(e));
            }
        }).start();
    }
}
