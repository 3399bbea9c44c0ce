/*
 * Robolectric tests of moving between tabs: the drawer and its home button, badge and colors,
 * showTab and SwitchFragmentEvent, internal links and sharing. Helpers look up fragments by tag
 * after letting pending transactions run, post internal links through the EventBus, and step the
 * drawer's animation frame by frame.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent;
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import de.greenrobot.event.EventBus;
import ru.letsbattle.mobile.R;

public class NavigationTest extends Host {
    WhiteLabelActivity activity;

    /**
     * Idles the main looper first so pending transactions are applied; null if no fragment has
     * that tag.
     */
    Fragment tab(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Each tab's view is the TextView from the shared screen layout; an absent tab throws here.
     */
    String text(String tag) {
        return ((TextView) tab(tag).getView()).getText().toString();
    }

    void link(String destination) {
        final InternalLinkEvent link = new InternalLinkEvent();
        link.mDestination = destination;
        EventBus.getDefault().post(link);
        settle();
    }

    /**
     * The home button toggles the drawer; returns whether it ends open.
     */
    boolean home(DrawerLayout drawer, ListView list) {
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        return drawerOpen(drawer, list);
    }

    /** Lets the drawer's animation run. */
    boolean drawerOpen(DrawerLayout drawer, ListView list) {
        // Sixty 16 ms frames, about a second; each computeScroll moves the drawer's settling one
        // step.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(list);
    }

    @Test
    public void drawerRowsHomeButtonBadgeAndBlackBarWhenOpenAtStart() throws Exception {
        activity = launch(null);
        final DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        final ListView list = activity.findViewById(R.id.navigation_list);
        assertTrue(home(drawer, list));
        assertEquals(R.drawable.help, shadowOf(((ImageView) list.findViewWithTag("Help").findViewById(R.id.nav_drawer_icon)).getDrawable()).getCreatedFromResId());
        final TextView badge = list.findViewWithTag("Library").findViewById(R.id.nav_drawer_new_items);
        // 2 is the Badge Count preference stored at launch.
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertFalse(home(drawer, list));
        prefs("Badge New").edit().putInt("Badge Count", 0).apply();
        // Zeroing the count and reopening hides the badge.
        assertTrue(home(drawer, list));
        assertEquals(View.GONE, badge.getVisibility());

        // Position 5, with the header at 0, is the fifth row, Help; picking it also closes the
        // drawer.
        list.performItemClick(null, 5, 0);
        assertEquals("Help", text("Help"));
        assertFalse(drawerOpen(drawer, list));

        // Recreated with the drawer open, the action bar background is opaque black, 0xFF000000.
        drawer.openDrawer(list, false);
        launched.get(0).recreate();
        final View bar = launched.get(0).get().getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
        assertEquals(0xFF000000, ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor());
    }

    /**
     * Records the action of the last ScrubberEvent it receives.
     */
    public static class Scrubber {
        String action;

        public void onEvent(ScrubberEvent event) {
            action = event.mAction;
        }
    }

    @Test
    public void tabsShowTheirScreensAndPostOneScreenEventEach() throws Exception {
        activity = launch(null);
        // Help twice in a row, so its screen event must be posted only once, as checked below.
        for (String title : new String[]{"Favorites", "My Account", "Live", "Help", "Help", "About"}) {
            activity.showTab(title);
            assertEquals(title, text(title));
        }
        assertEquals(1, logged("Analytics", "Flurry", "screen Help"));
        final ListView list = activity.findViewById(R.id.navigation_list);
        assertEquals(activity.getResources().getColor(R.color.solid_grey_40), ((ColorDrawable) list.getBackground()).getColor());
        // Returning to About gives back the same fragment, but returning to Help builds a new one.
        final Fragment about = tab("About");
        activity.showTab("Help");
        final Fragment help = tab("Help");
        activity.showTab("About");
        assertSame(about, tab("About"));
        activity.showTab("Help");
        assertNotSame(help, tab("Help"));

        final SwitchFragmentEvent archive = new SwitchFragmentEvent();
        archive.fragment = "Archive";
        // The event shows Archive while Help stays in the manager.
        EventBus.getDefault().post(archive);
        assertEquals("Archive", text("Archive"));
        assertNotNull(tab("Help"));

        final Scrubber scrubber = new Scrubber();
        EventBus.getDefault().register(scrubber);
        // Now Reading removes both tabs and posts a ScrubberEvent with action "off".
        activity.showTab("Now Reading");
        EventBus.getDefault().unregister(scrubber);
        assertNull(tab("Help"));
        assertNull(tab("Archive"));
        assertEquals("off", scrubber.action);
    }

    @Test
    public void internalLinksOpenTheirTargets() throws Exception {
        // A launch link to issue 2 with no issue directory filters the Library to it; the unnamed
        // issue shows as "Issue 2", and the intent's data is cleared.
        activity = launch("internal://issue/2");
        assertEquals("Library\nIssue 2", text("Library"));
        assertNull(activity.getIntent().getData());

        // With the directory present, a link with vertical and block opens the reader at them.
        new File(app.getFilesDir(), "issues/2").mkdirs();
        launched.get(0).newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("internal://issue/2/v3/b4")));
        assertTrue(((TextView) activity.findViewById(R.id.reader)).getText().toString().contains("Vertical: v3, block: b4"));
        link("issue/1/v1");
        assertEquals("Library\nIssue 1", text("Library"));
        // An unknown issue id gives a message instead.
        link("issue/9/v1");
        assertEquals("Unable to find issue", ShadowToast.getTextOfLatestToast());
        link("subscriptions/100");
        assertEquals("Library\nYearly subscription", text("Library"));
        link("subscriptions/open");
        assertEquals("Yearly subscription: 29.99 USD", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        for (String target : new String[]{"help", "live", "my_account"}) {
            link(target + "/open");
            // The tag comes from the target: my_account maps to "My Account", and the rest
            // capitalize their first letter, so live gives "Live".
            assertTrue(target, tab(target.equals("my_account") ? "My Account" : Character.toUpperCase(target.charAt(0)) + target.substring(1)).isVisible());
        }
        link("now_reading/open");
        // now_reading closes the My Account tab.
        assertNull(tab("My Account"));
    }

    @Test
    public void shareSendsTheOpenIssue() throws Exception {
        activity = launch(null);
        new File(app.getFilesDir(), "issues/2").mkdirs();
        link("issue/2/v1");
        final MenuItem share = shadowOf(activity).getOptionsMenu().getItem(0);
        assertTrue(share.isVisible());
        activity.onOptionsItemSelected(share);
        final Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the issue's link without the vertical part.
        assertEquals("internal://issue/2", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
