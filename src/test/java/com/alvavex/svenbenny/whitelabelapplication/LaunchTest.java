/*
 * Checks the first screen after a plain launch: the action bar shows, and the drawer has a logo
 * header followed by six rows.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

import java.util.Arrays;

import ru.letsbattle.mobile.R;

public class LaunchTest extends Host {
    @Test
    public void launchShowsActionBarAndDrawer() throws Exception {
        final WhiteLabelActivity activity = launch(null);

        assertTrue(activity.getActionBar().isShowing());
        final ListView list = activity.findViewById(R.id.navigation_list);
        assertNotNull(list.getChildAt(0).findViewById(R.id.nav_drawer_logo));
        // No My Account row until a config is applied, as AppConfigTest shows.
        assertEquals(Arrays.asList("Now Reading", "Library", "Favorites", "Live", "Help", "About"), drawerRows(activity));
    }
}
