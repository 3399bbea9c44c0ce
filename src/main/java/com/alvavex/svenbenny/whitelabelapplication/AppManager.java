/*
 * Keeps a process-wide Catalog of products and starts issue downloads. init must run first: it
 * keeps the context and loads the catalog stored by the last run. refreshCatalog fetches the
 * product list on a thread. On the main looper it hands the list to Catalog.update, which parses
 * it, saves it and counts issues not seen before, and that count goes into shared preferences.
 * downloadIssue queues an issue on the system DownloadManager and records the download id and
 * mibId for later processing.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.serviceplus.FulfillmentManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The product catalog and issue downloads. */
public class AppManager {
    final static String logTag = AppManager.class.getSimpleName();
    private static final AppManager instance = new AppManager();

    /**
     * Null before init and after release; isReady tests exactly this.
     */
    private Context context;
    private Catalog catalog;
    /**
     * Marks the refresh whose result may be applied; each refreshCatalog replaces it and
     * stopRefresh clears it.
     */
    private Thread refresh;

    public static AppManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        catalog = new Catalog(context);
    }

    public boolean isReady() {
        return context != null;
    }

    /** Refreshes the catalog from the server and stores how many issues are new as "Badge Count". */
    public void refreshCatalog() {
        // Copied so the worker and its posted task keep the context even if release clears the
        // field in the meantime.
        final Context context = this.context;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        refresh = new Thread(() -> {
            try {
                final String products = FulfillmentManager.request(context, "GET", "products");
                // Compared with refresh later: if refreshCatalog runs twice, only the second
                // thread's result is stored, whichever of the two finishes first.
                final Thread thisRefresh = Thread.currentThread();
                mainHandler.post(() -> {
                    // A refresh that stopRefresh() dropped, or that a newer one replaced, stores nothing.
                    if (refresh == thisRefresh) {
                        // Parsing and saving run here on the main thread; a JSON or write error
                        // yields 0, and that 0 is still stored as the badge count.
                        final int newIssues = catalog.update(products);
                        context.getSharedPreferences("Badge New", Context.MODE_PRIVATE).edit().putInt("Badge Count", newIssues).apply();
                    }
                });
            } catch (IOException e) {
                // A failed request only logs, so the catalog and the stored badge count stay as
                // they were.
                Logger.e(logTag, "Unable to refresh the catalog", e);
            }
        });
        refresh.start();
    }

    public void stopRefresh() {
        // Does not stop the thread; its request still finishes, but the identity check drops the
        // result.
        refresh = null;
    }

    public void release() {
        stopRefresh();
        // Clears the context, so isReady turns false and init must run again before the next
        // download.
        context = null;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    /** Downloads issue id to issues/<id>.mib and records it for WhiteLabelActivity.processCompletedDownloads. */
    public void downloadIssue(int id) {
        // Only issues (type 0) are downloaded; an id that matches only a subscription reads as not
        // found.
        final ProductInfo product = catalog.find(id, 0);
        if (product == null) {
            Toast.makeText(context, "Unable to find issue", Toast.LENGTH_SHORT).show();
            return;
        }
        // The file goes to the app's external files folder as issues/<id>.mib;
        // MIBController.decompress with no destination would unzip 42.mib to files/issues/42, the
        // folder that ProductInfo.getMibPath checks.
        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(product.url))
                .setTitle(product.getName())
                .setDestinationInExternalFilesDir(context, null, "issues/" + id + ".mib");
        final long downloadId = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        // Keys are built from the issue id, for example 42_downloadID and 42_MibId for issue 42,
        // so a second download of the same issue overwrites both.
        context.getSharedPreferences("AlvaVexStoreItemViewStates", Context.MODE_PRIVATE).edit()
                .putLong(id + "_downloadID", downloadId)
                .putInt(id + "_MibId", product.mibId)
                .apply();
    }

    /** The products last fetched, kept in the app's storage so that they answer before the first refresh of a run. */
    public static class Catalog {
        private final Context context;
        private final File storage;
        private final List<ProductInfo> products = new ArrayList<>();

        /**
         * Loads the stored JSON through update, which also writes it back to the same file; when
         * no file exists, the list stays empty until the first refresh.
         */
        Catalog(Context context) {
            this.context = context;
            storage = new File(context.getFilesDir(), "products.json");
            try {
                if (storage.exists()) {
                    update(new String(Files.readAllBytes(storage.toPath()), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                Logger.e(logTag, "Unable to read the stored catalog", e);
            }
        }

        /** The product with this id and type (0 issue, 1 subscription), or null. */
        public ProductInfo find(long id, int type) {
            // A linear scan that returns the first match; an issue and a subscription with the
            // same id are told apart by type.
            for (ProductInfo product : products) {
                if (product.getId() == id && product.type == type) {
                    return product;
                }
            }
            return null;
        }

        /**
         * Returns a new list each time, so callers can change it without touching the catalog.
         */
        public List<ProductInfo> ofType(int type) {
            final List<ProductInfo> ofType = new ArrayList<>();
            for (ProductInfo product : products) {
                if (product.type == type) {
                    ofType.add(product);
                }
            }
            return ofType;
        }

        /** Replaces the products with those of the JSON and stores it; answers how many issues were not there before. */
        int update(String json) {
            // Builds into a separate list, so any error leaves the old products in place.
            final List<ProductInfo> fetched = new ArrayList<>();
            int newIssues = 0;
            try {
                final JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject item = array.getJSONObject(i);
                    final ProductInfo product = new ProductInfo(context);
                    // getLong and getInt throw on a missing id or type, which fails the whole
                    // update; the other fields fall back to an empty string, 0 or null.
                    product.setId(item.getLong("id"));
                    product.setType(item.getInt("type"));
                    product.name = item.optString("name");
                    product.price = item.optLong("price");
                    product.currency = item.optString("currency", null);
                    product.mibId = item.optInt("mibId");
                    product.url = item.optString("url");
                    // find still sees the old products here, so this counts issues that were
                    // absent before. Example: old issues 1 and 2, and new JSON with issues 2 and 3
                    // and subscription 9, give 1. An issue id that is new and listed twice counts
                    // twice.
                    if (product.type == 0 && find(product.getId(), 0) == null) {
                        newIssues++;
                    }
                    fetched.add(product);
                }
                // Saved only after the whole array has parsed; a write failure also returns 0 and
                // keeps the old list.
                Files.write(storage.toPath(), json.getBytes(StandardCharsets.UTF_8));
            } catch (JSONException | IOException e) {
                Logger.e(logTag, "Unable to read the catalog", e);
                return 0;
            }
            products.clear();
            products.addAll(fetched);
            return newIssues;
        }
    }
}
