/*
 * Builds the common screen of a drawer activity. onCreate inflates the layout, finds the drawer,
 * the navigation list and the reader, and registers the activity on the default EventBus until
 * onDestroy. Events drive the rest: a LoadNewMIBEvent opens an issue in the reader, remembers its
 * path for the share item, and pops the back stack to the reader's entry that onPostCreate added.
 * A failed DecompressEvent shows a toast. Subclasses supply showTab, which drawer clicks call with
 * a row's title, and the SwitchFragmentEvent handler; the options menu toggles the drawer and
 * shares the open issue.
 */
package com.alvavex.svenbenny.applib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent;
import com.alvavex.svenbenny.mibkit.MIBController;
import com.alvavex.svenbenny.mibkit.MIBReaderView;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;

import java.io.File;
import java.util.List;

import de.greenrobot.event.EventBus;
import ru.letsbattle.mobile.R;

/**
 * The drawer screen: navigation drawer, content frame, the MIB reader and the options menu.
 */
public abstract class BaseActivity extends FragmentActivity {
    /**
     * Name of the back-stack entry that marks the reader; onPostCreate adds it and the
     * LoadNewMIBEvent handler pops back to it, and both read this static at call time.
     */
    public static String nowreadingTitle;

    protected DrawerLayout drawerLayout;
    protected ListView navigationList;
    protected View navigationHeader;
    protected ArrayAdapter<Pair<Integer, String>> navigationAdapter;
    protected ColorDrawable navigationBackground;
    protected DrawerToggle drawerToggle;
    protected MenuItem shareMenuItem;
    protected MIBController mibController;
    protected Messenger replyMessenger;
    private MIBReaderView reader;
    private SubscriptionHelper subscriptionHelper;
    /**
     * Null until the first LoadNewMIBEvent; while it is null a click on the share item falls
     * through to super.
     */
    private String currentIssuePath;

    /** A row click shows the tab of that row's title; the header has no item and is ignored. */
    protected final AdapterView.OnItemClickListener drawerItemClickListener = (parent, view, position, id) -> {
        final Object item = parent.getItemAtPosition(position);
        if (item instanceof Pair) {
            // The title doubles as the tab tag, the same string DrawerAdapter sets as the row's
            // tag.
            showTab((String) ((Pair<?, ?>) item).second);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activity);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationList = findViewById(R.id.navigation_list);
        // The list draws this one drawable, which is kept in a field, so changing its colour later
        // recolours the list.
        navigationBackground = new ColorDrawable(Color.BLACK);
        navigationList.setBackground(navigationBackground);
        reader = findViewById(R.id.reader);
        // replyMessenger is the reader's own messenger, so the reader must be found before this
        // line.
        replyMessenger = reader.messenger;
        // Both get the application context, so the threads they start keep that context and not
        // the activity.
        mibController = new MIBController(getApplicationContext());
        subscriptionHelper = new SubscriptionHelper(getApplicationContext());
        // Registered last, so an event delivered right away finds the reader and the helpers
        // already set.
        EventBus.getDefault().register(this);
    }

    /** The reader's back-stack entry, named nowreadingTitle, under every tab. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Runs only on a fresh start, because after a restore the fragment manager already
            // holds the entry and adding it again would stack a second one; the transaction is
            // empty, so the entry only marks a state to return to.
            getSupportFragmentManager().beginTransaction().addToBackStack(nowreadingTitle).commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super so that no event reaches an activity being destroyed; without
        // this, the default EventBus would keep a reference to the activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    protected abstract void showTab(String tabTag);

    public abstract void onEventMainThread(SwitchFragmentEvent switchFragmentEvent);

    /**
     * Runs on the posting thread, not the main thread, and does nothing here.
     */
    public void onEvent(InternalLinkEvent internalLinkEvent) {
    }

    public void onEventMainThread(DecompressEvent decompressEvent) {
        // Events posted by MIBController always have isDone set, so result decides; a failed unzip
        // into issues/a toasts "Unable to open issue" followed by that folder's path.
        if (decompressEvent.isDone && !decompressEvent.result) {
            Toast.makeText(getApplicationContext(), "Unable to open issue " + decompressEvent.mDecompressPath, Toast.LENGTH_LONG).show();
        }
    }

    /** Opens the issue in the reader and brings the reader back. */
    public void onEventMainThread(LoadNewMIBEvent loadNewMIBEvent) {
        // The path is stored before the issue opens, so the share item points to the issue now in
        // the reader.
        currentIssuePath = loadNewMIBEvent.mMIBPath;
        reader.open(loadNewMIBEvent.mMIBPath, loadNewMIBEvent.mStartVerticalId, loadNewMIBEvent.mStartBlockId);
        // Flag 0 pops every entry above the named one and keeps that one, which brings the reader
        // back from any tab shown over it.
        getSupportFragmentManager().popBackStack(nowreadingTitle, 0);
    }

    protected String getCurrentIssuePath() {
        return currentIssuePath;
    }

    protected SubscriptionHelper getSubscriptionHelper() {
        return subscriptionHelper;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Added without an id, so its item id is Menu.NONE and onOptionsItemSelected matches it by
        // reference; it starts hidden.
        shareMenuItem = menu.add("Share").setVisible(false);
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(navigationList)) {
                drawerLayout.closeDrawer(navigationList);
            } else {
                drawerLayout.openDrawer(navigationList);
            }
            return true;
        }
        if (item == shareMenuItem && currentIssuePath != null) {
            startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "internal://issue/" + new File(currentIssuePath).getName()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A drawer row: icon first, title second, tagged with its title; its new-items badge starts hidden. */
    public static class DrawerAdapter extends ArrayAdapter<Pair<Integer, String>> {
        public DrawerAdapter(Context context, int resource, List<Pair<Integer, String>> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the list offers one, and otherwise inflates without
            // attaching because the ListView adds the row itself; every field is set on each call
            // so a reused row shows no stale icon or title.
            final View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.navigation_drawer_row, parent, false);
            // item.first must be a drawable resource id, because it is passed to setImageResource.
            final Pair<Integer, String> item = getItem(position);
            ((ImageView) row.findViewById(R.id.nav_drawer_icon)).setImageResource(item.first);
            ((TextView) row.findViewById(R.id.nav_drawer_title)).setText(item.second);
            row.setTag(item.second);
            return row;
        }
    }
}
