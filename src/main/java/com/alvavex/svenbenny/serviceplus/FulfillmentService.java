/*
 * Owns one FulfillmentManager, created together with the service, and hands it to bound clients.
 * The binder reads the service's field, so every bind reaches that same manager.
 */
package com.alvavex.svenbenny.serviceplus;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class FulfillmentService extends Service {
    private FulfillmentManager fulfillmentManager;

    @Override
    public void onCreate() {
        super.onCreate();
        fulfillmentManager = new FulfillmentManager(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new FulfillmentBinder();
    }

    public class FulfillmentBinder extends Binder {
        public FulfillmentManager getManager() {
            return fulfillmentManager;
        }
    }
}
