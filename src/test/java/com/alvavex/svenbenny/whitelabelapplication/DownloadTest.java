/*
 * Robolectric tests of the issue download path. AppManager requests a download; the test then acts
 * as the host by writing the file and broadcasting completion. The activity unzips the file,
 * reports delivery to the fulfillment server and marks the issue. Also covers the retry of refused
 * deliveries, other download statuses and the decompress events.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import de.greenrobot.event.EventBus;
import fulfillment.FulfillmentServer;
import ru.letsbattle.mobile.R;

public class DownloadTest extends Host {
    /**
     * Returns the id the app stored for the request, or 0 if none; Host's setup uses up id 0, so a
     * real download never reads as missing.
     */
    long download(int issueId) {
        AppManager.getInstance().downloadIssue(issueId);
        return prefs("AlvaVexStoreItemViewStates").getLong(issueId + "_downloadID", 0);
    }

    @Test
    public void finishedDownloadIsDeliveredUnzippedAndReportedOnce() throws Exception {
        launch(null);
        final long id = download(2);
        finishDownload(id, issueZip());
        // A second completion for the same id, yet delivery and report must each happen once.
        sendDownloadComplete(id);

        // Issue 2 is delivered with mibId 12 and ends in state 4, which the Library labels ready.
        assertEquals(List.of("productId=2&mibId=12"), FulfillmentServer.deliveries);
        assertEquals(4, AppManager.getInstance().getCatalog().find(2, 0).getState());
        assertEquals(1, logged("Analytics", "Flurry", "Issue Delivered", "issue=12"));
    }

    @Test
    public void refusedDeliveryIsRetriedOnTheNextBind() throws Exception {
        launch(null);
        // With no products listed the server refuses delivery, so the app keeps it pending: key
        // "1" holds 11.
        Files.writeString(data.resolve("products.json"), "[]");
        finishDownload(download(1), issueZip());
        final SharedPreferences pending = prefs("DownloadCompletePreferences");
        assertEquals(11, pending.getInt("1", 0));

        // Key 2147483648, one past Integer.MAX_VALUE, needs parsing beyond int range; once listed,
        // the relaunch's bind delivers it and drops the key, while product 1 stays pending.
        pending.edit().putInt("2147483648", 5).apply();
        Files.writeString(data.resolve("products.json"), "[{\"id\": 2147483648, \"type\": 0, \"mibId\": 5}]");
        relaunch(new Intent());
        assertEquals(Set.of("1"), pending.getAll().keySet());
        assertEquals(List.of("productId=2147483648&mibId=5"), FulfillmentServer.deliveries);
    }

    @Test
    public void otherStatesAreLoggedAndAFailureShown() throws Exception {
        launch(null);
        final long id = download(2);
        final DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id);
        // Running is only logged, and failed shows a message; neither unzips.
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        sendDownloadComplete(id);
        assertEquals(1, logged("WhiteLabelActivity", "Download in progress!"));
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        sendDownloadComplete(id);
        assertEquals("Download Failed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void decompressIssueEventUnzipsAndABadFileShowsAMessage() throws Exception {
        launch(null);
        final DecompressIssueEvent event = new DecompressIssueEvent();
        event.mMIBFilePath = new File(app.getCacheDir(), "3.mib").getPath();
        event.mDestinationDirectory = new File(app.getFilesDir(), "three").getPath();
        // pages/1.xml is issueZip's only entry, so its presence shows the archive was unpacked
        // into the destination.
        Files.write(new File(event.mMIBFilePath).toPath(), issueZip());
        EventBus.getDefault().post(event);
        settle();
        assertTrue(new File(event.mDestinationDirectory, "pages/1.xml").exists());

        // Same path, now not a zip: the message names the destination directory.
        Files.writeString(new File(event.mMIBFilePath).toPath(), "not a zip");
        EventBus.getDefault().post(event);
        settle();
        assertEquals("Unable to open issue " + event.mDestinationDirectory, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void decompressedOpenIssueShowsTheActionBarAndAnyOtherReachesTheReader() throws Exception {
        final WhiteLabelActivity activity = launch(null);
        // With the issue directory on disk, the link opens issue 2 in the reader.
        new File(app.getFilesDir(), "issues/2").mkdirs();
        final InternalLinkEvent link = new InternalLinkEvent();
        link.mDestination = "issue/2/v1";
        EventBus.getDefault().post(link);
        activity.getActionBar().hide();
        final DecompressEvent decompressed = new DecompressEvent();
        decompressed.isDone = decompressed.result = true;
        decompressed.mDecompressPath = AppManager.getInstance().getCatalog().find(2, 0).getMibPath();
        // Done and successful for the open issue's mib path brings the hidden action bar back; any
        // other path reaches the reader, which lists it as available.
        EventBus.getDefault().post(decompressed);
        settle();
        assertTrue(activity.getActionBar().isShowing());

        decompressed.mDecompressPath = "issues/7";
        EventBus.getDefault().post(decompressed);
        settle();
        assertTrue(((TextView) activity.findViewById(R.id.reader)).getText().toString().endsWith("Available: [issues/7]"));
    }
}
