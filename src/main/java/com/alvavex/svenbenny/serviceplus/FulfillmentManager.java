/*
 * Holds the app config fetched from the fulfillment server and reports issue deliveries to it.
 * Each network call runs request on a new thread and hands the result to the main looper, where
 * appConfig and fetching are written and callbacks run. The constructor starts the first config
 * fetch. A callback added while the config is missing and no fetch is running starts another
 * fetch, and every registered callback hears each fetch's result, which is null on failure. Other
 * classes also call the static request for one-off calls.
 */
package com.alvavex.svenbenny.serviceplus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.letsbattle.mobile.R;

/**
 * Talks to the fulfillment server. Network work runs on its own thread; callbacks run on the main thread.
 */
public class FulfillmentManager {
    final static String logTag = FulfillmentManager.class.getSimpleName();

    public interface ConfigCallback {
        void onAppConfig(AppConfig appConfig);
    }

    public interface DownloadCallback {
        void onSuccess();

        void onFailure();
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // A callback may remove itself while it is being called.
    private final List<ConfigCallback> configCallbacks = new CopyOnWriteArrayList<>();
    private AppConfig appConfig;
    private boolean fetching;

    /**
     * Package-private: FulfillmentService creates the manager in its onCreate and hands it out
     * through its binder.
     */
    FulfillmentManager(Context context) {
        this.context = context;
        fetchAppConfig();
    }

    public boolean hasAppConfig() {
        return appConfig != null;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * A callback added after the config has arrived is not called for that config, so callers
     * check hasAppConfig first; a callback added after a failed fetch starts a retry.
     */
    public void addCallback(ConfigCallback callback) {
        configCallbacks.add(callback);
        if (appConfig == null && !fetching) {
            fetchAppConfig();
        }
    }

    public void removeCallback(ConfigCallback callback) {
        configCallbacks.remove(callback);
    }

    /** Reports a delivered issue: onSuccess() or onFailure(). */
    public void reportDelivery(final long productId, final int mibId, final DownloadCallback callback) {
        new Thread(() -> {
            // Any IOException, including a non-200 answer from request, ends in onFailure;
            // example: productId 7 with mibId 3 posts to delivered?productId=7&mibId=3.
            boolean delivered = false;
            try {
                request(context, "POST", "delivered?productId=" + productId + "&mibId=" + mibId);
                delivered = true;
            } catch (IOException e) {
                Logger.e(logTag, "Unable to report delivery of " + productId, e);
            }
            final boolean result = delivered;
            mainHandler.post(() -> {
                if (result) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            });
        }).start();
    }

    private void fetchAppConfig() {
        // Set on the calling thread before the worker starts, so an addCallback made in the
        // meantime sees it and does not start a second fetch.
        fetching = true;
        new Thread(() -> {
            AppConfig fetched = null;
            try {
                fetched = new AppConfig(new JSONObject(request(context, "GET", "appconfig")));
            } catch (IOException | JSONException e) {
                Logger.e(logTag, "Unable to fetch app config", e);
            }
            final AppConfig result = fetched;
            // The result is applied on the main looper, and every callback registered at that
            // moment gets the same value, which is null after a failure.
            mainHandler.post(() -> {
                appConfig = result;
                fetching = false;
                for (ConfigCallback callback : configCallbacks) {
                    callback.onAppConfig(result);
                }
            });
        }).start();
    }

    /** One request to the fulfillment server; answers the body, or throws unless the server answers 200. */
    public static String request(Context context, String method, String path) throws IOException {
        // The path is appended to the fulfillment_url string as it is, so that resource supplies
        // any separator; for example, a base ending in / followed by appconfig.
        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.fulfillment_url) + path).openConnection();
        try {
            connection.setRequestMethod(method);
            // getResponseCode sends the request; any code other than 200, such as 204 or 304,
            // throws with the method, path and code in the message.
            if (connection.getResponseCode() != 200) {
                throw new IOException(method + " " + path + ": " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on every throw, so the connection is closed either way.
            connection.disconnect();
        }
    }
}
