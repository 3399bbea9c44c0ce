/*
 * Robolectric tests of what the activity does with the fetched app config and consent: drawer
 * rows, start tab, trackers, share item, the subscriptions flag, the free-issue offer, purchase
 * reports and lifecycle hooks. Each test edits the JSON the local fulfillment server serves before
 * launching, then reads fragments, log lines, preferences and dialogs.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;

import com.alvavex.svenbenny.serviceplus.FulfillmentManager;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;
import com.crashlytics.android.Crashlytics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;
import io.fabric.sdk.android.Fabric;
import ru.letsbattle.mobile.R;

public class AppConfigTest extends Host {
    @Test
    public void arrivingConfigOpensStartTabMyAccountShareAndInclusiveIssue() throws Exception {
        // Written before launch, but launch starts the server only after the service's first
        // fetch, so this config is there for later fetches, not at bind.
        Files.writeString(data.resolve("appconfig.json"), "{\"subscriptionApiState\": \"production\", \"sharingEnabled\": true, \"inclusiveIssueId\": 2, \"flurryKey\": \"F\"}");
        final WhiteLabelActivity activity = launch(null);
        final FragmentManager fragments = activity.getSupportFragmentManager();

        assertNotNull(fragments.findFragmentByTag("Library"));
        // Applying the config adds My Account between Favorites and Live, next to LaunchTest's six
        // rows.
        activity.applyAppConfig();
        assertEquals(Arrays.asList("Now Reading", "Library", "Favorites", "My Account", "Live", "Help", "About"), drawerRows(activity));
        ((ListView) activity.findViewById(R.id.navigation_list)).performItemClick(null, 4, 0);
        // Position 4 picked My Account: the header sits at position 0, so 4 is the fourth row.
        settle();
        assertNotNull(fragments.findFragmentByTag("My Account"));
        // Only the tracker whose key is in the config.
        assertEquals(1, logged("Analytics", "screen My Account"));
        assertEquals(1, logged("Analytics", "Flurry", "screen My Account"));
        // Visible because this config sets sharingEnabled; the next test's config lacks it and the
        // item stays hidden.
        assertTrue(shadowOf(activity).getOptionsMenu().getItem(0).isVisible());

        // inclusiveIssueId 2 brings up the offer; accepting it stores issue 2's download id under
        // "2_downloadID" and leaves the My Account tab.
        final AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your free issue", shadowOf(offer).getTitle());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(prefs("AlvaVexStoreItemViewStates").contains("2_downloadID"));
        assertNull(fragments.findFragmentByTag("My Account"));
        // A new launch shows no second offer, so the count of shown dialogs stays at one.
        relaunch(new Intent());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void configThereAtBindIsAppliedAndTheTabStays() throws Exception {
        // State "test" with testDevice true turns subscriptions on, while the same state on other
        // devices leaves them off; the server is up before launch, so the config is served at
        // bind.
        Files.writeString(data.resolve("appconfig.json"), "{\"subscriptionApiState\": \"test\", \"testDevice\": true}");
        startServer();
        final WhiteLabelActivity activity = launch(null);

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Library"));
        assertTrue(WhiteLabelActivity.subscriptionsEnabled);
        assertFalse(shadowOf(activity).getOptionsMenu().getItem(0).isVisible());
    }

    @Test
    public void noConfigShowsAMessageUntilALaterBindGetsIt() throws Exception {
        // The server never starts, so every fetch at this bind fails, the consent fetch included.
        serverUp = false;
        final WhiteLabelActivity activity = launch(null);

        assertEquals(activity.getString(R.string.unable_to_fetch_appconfig), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Library"));
        assertEquals(1, logged("WhiteLabelActivity", "Unable to get consent"));
        startServer();
        // After the server starts, a new activity binding again gets the config, and the Library
        // tab appears.
        assertNotNull(relaunch(new Intent()).getSupportFragmentManager().findFragmentByTag("Library"));
    }

    @Test
    public void consentTurnsOnEachTrackerAndCrashReporting() throws Exception {
        final WhiteLabelActivity activity = launch(null);
        // With the consent.json copied at setup, all four trackers record this screen once each,
        // and crash reporting gets three keys.
        activity.showTab("Help");

        for (String service : new String[]{"Localytics", "Omniture", "Flurry", "Google Analytics"}) {
            assertEquals(service, 1, logged("Analytics", service, "screen Help"));
        }
        assertEquals(3, Crashlytics.keys.size());
        assertFalse(Fabric.kits.isEmpty());
        // State "test" on a device that isn't a test device.
        assertFalse(WhiteLabelActivity.subscriptionsEnabled);
    }

    @Test
    public void withoutConsentNoTrackerNorCrashReporting() throws Exception {
        // Consent refused: no Analytics line for the screen and no Fabric kit.
        Files.writeString(data.resolve("consent.json"), "{\"consent\": false}");
        launch(null).showTab("Help");

        assertEquals(0, logged("Analytics", "screen Help"));
        assertTrue(Fabric.kits.isEmpty());
    }

    @Test
    public void onlyAPurchaseWithResultOneIsReported() throws Exception {
        launch(null);
        // Results 0 and then 1 for catalog issue 2; only result 1 may give an "Item purchased"
        // line, carrying name, price and currency.
        for (int result : new int[]{0, 1}) {
            final ProductPurchasedEvent purchase = new ProductPurchasedEvent();
            purchase.mResult = result;
            purchase.mProduct = AppManager.getInstance().getCatalog().find(2, 0);
            EventBus.getDefault().post(purchase);
        }
        settle();

        assertEquals(1, logged("Analytics", "Flurry", "Item purchased"));
        assertEquals(1, logged("Analytics", "Flurry", "Item purchased", "issue=Issue 2", "price=4.99", "currency=USD"));
    }

    @Test
    public void lifecycleReachesAppManagerFacebookAndLifecycleHandler() throws Exception {
        final WhiteLabelActivity activity = launch(null);
        // Launch stores a new-items count of 2, which NavigationTest sees as the Library badge;
        // activity results reach LifecycleHandler with their request code.
        assertEquals(2, prefs("Badge New").getInt("Badge Count", 0));
        assertEquals(1, logged("Facebook", "app shown"));
        activity.onActivityResult(7, 0, null);
        assertEquals(1, logged("LifecycleHandler", "request 7"));

        // Recreating keeps AppManager ready, and only the final destroy clears it.
        launched.get(0).recreate();
        assertTrue(AppManager.getInstance().isReady());
        launched.get(0).pause().stop().destroy();
        assertFalse(AppManager.getInstance().isReady());
        // Two hides and two unbound connections, one for the instance recreate replaced and one
        // for the final instance; no receiver stays registered.
        assertEquals(2, logged("Facebook", "app hidden"));
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void failedFetchCallsEachCallbackWithNullWhileTheyRemoveThemselves() {
        // No launch, so no server runs and the fetch fails.
        final FulfillmentService service = Robolectric.buildService(FulfillmentService.class).create().get();
        final FulfillmentManager manager = ((FulfillmentService.FulfillmentBinder) service.onBind(null)).getManager();
        final List<AppConfig> answers = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            manager.addCallback(new FulfillmentManager.ConfigCallback() {
                @Override
                public void onAppConfig(AppConfig appConfig) {
                    // Each callback removes itself while being called, and both still get null, so
                    // removal during dispatch must not skip the next callback.
                    manager.removeCallback(this);
                    answers.add(appConfig);
                }
            });
        }
        settle();

        assertEquals(Arrays.asList(null, null), answers);
    }
}
