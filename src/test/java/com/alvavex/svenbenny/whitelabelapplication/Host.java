package com.alvavex.svenbenny.whitelabelapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.widget.ListView;

import com.alvavex.svenbenny.applib.analytics.AnalyticsManager;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.crashlytics.android.Crashlytics;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import de.greenrobot.event.EventBus;
import fulfillment.FulfillmentServer;
import io.fabric.sdk.android.Fabric;
import ru.letsbattle.mobile.R;

/** The host's part, as Android does it for the app, for the tests and the start. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /** The fulfillment server stand-in's data: a copy of stubs/fulfillment that a test may change. */
    Path data;
    /** launch starts the server, after the service has tried its first fetch, unless this is false. */
    boolean serverUp = true;
    HttpServer server;
    final List<ActivityController<WhiteLabelActivity>> launched = new ArrayList<>();

    @Before
    public void resetProcess() throws IOException {
        data = Files.createTempDirectory("fulfillment");
        for (String name : new String[]{"appconfig.json", "consent.json", "products.json"}) {
            Files.copy(Path.of("stubs/fulfillment", name), data.resolve(name));
        }
        // What lives as long as the process does.
        WhiteLabelActivity.subscriptionsEnabled = false;
        AnalyticsManager.getInstance().setTrackers(new ArrayList<>());
        EventBus.getDefault().removeAllStickyEvents();
        Crashlytics.keys.clear();
        Fabric.kits.clear();
        FulfillmentServer.deliveries.clear();
        // Robolectric numbers downloads from 0, Android from 1, and the app reads 0 as no download.
        app.getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(Uri.parse("https://cdn.example.com/")));
    }

    @After
    public void stopAll() {
        for (ActivityController<WhiteLabelActivity> controller : launched) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        if (server != null) {
            server.stop(0);
        }
    }

    void startServer() throws IOException {
        server = FulfillmentServer.start(Uri.parse(app.getString(R.string.fulfillment_url)).getPort(), data);
    }

    /** Starts the fulfillment service and binds it, then launches the activity from the launcher, or with a link. */
    WhiteLabelActivity launch(String link) throws IOException {
        final FulfillmentService service = Robolectric.buildService(FulfillmentService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FulfillmentService.class), service.onBind(null));
        settle();
        if (serverUp && server == null) {
            startServer();
        }
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (link != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        return relaunch(intent);
    }

    /** Launches the activity again; it binds the service already started. */
    WhiteLabelActivity relaunch(Intent intent) {
        final ActivityController<WhiteLabelActivity> controller = Robolectric.buildActivity(WhiteLabelActivity.class, intent).setup();
        launched.add(controller);
        settle();
        return controller.get();
    }

    /** Lets the background work end and the main thread run what it posted. */
    static void settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void sendDownloadComplete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        settle();
    }

    /** The host's part of a finished download: writes the file where the request points, marks it successful and says so. */
    void finishDownload(long id, byte[] content) throws IOException {
        final DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id);
        final File file = new File(shadowOf(request).getDestination().getPath());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        sendDownloadComplete(id);
    }

    static byte[] issueZip() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("pages/1.xml"));
            zip.write("<page/>".getBytes());
        }
        return bytes.toByteArray();
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    @SuppressWarnings("unchecked")
    static List<String> drawerRows(WhiteLabelActivity activity) {
        final ListView list = activity.findViewById(R.id.navigation_list);
        final List<String> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            rows.add(((Pair<Integer, String>) list.getAdapter().getItem(i)).second);
        }
        return rows;
    }

    /** The lines logged under a tag that hold every one of the words. */
    static long logged(String tag, String... words) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> {
            for (String word : words) {
                if (!(log.msg + log.throwable).contains(word)) {
                    return false;
                }
            }
            return true;
        }).count();
    }
}
