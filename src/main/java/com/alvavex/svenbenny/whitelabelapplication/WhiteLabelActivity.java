package com.alvavex.svenbenny.whitelabelapplication;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.alvavex.svenbenny.applib.BaseActivity;
import com.alvavex.svenbenny.applib.DrawerToggle;
import com.alvavex.svenbenny.applib.analytics.AnalyticsManager;
import com.alvavex.svenbenny.applib.analytics.AnalyticsTracker;
import com.alvavex.svenbenny.applib.analytics.FlurryTracker;
import com.alvavex.svenbenny.applib.analytics.GoogleAnalyticsTracker;
import com.alvavex.svenbenny.applib.analytics.LocalyticsTracker;
import com.alvavex.svenbenny.applib.analytics.OmnitureTracker;
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.serviceplus.FulfillmentManager;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent;
import com.alvavex.svenbenny.whitelabelapplication.fragments.AboutFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.FavoritesFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.HelpFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.LiveFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.MyAccountFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.SubscriptionsPopup;
import com.alvavex.svenbenny.whitelabelapplication.fragments.archive.ArchiveFragment;

import de.greenrobot.event.EventBus;
import io.fabric.sdk.android.Fabric;
import ru.letsbattle.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WhiteLabelActivity extends BaseActivity {
    final static String logTag = WhiteLabelActivity.class.getSimpleName();

    /**
     * Filled from resources in onCreate. showTab compares tab tags against these strings and uses
     * them as fragment and back-stack tags, so they must be set before any showTab call.
     */
    public static String issuesTitle, favoritesTitle, myAccountTitle, liveTitle, helpTitle, aboutTitle, archiveTitle;

    /**
     * Starts false and is set only in applyAppConfig, and only when neither account flag is true.
     * Being static, it keeps its value across activity instances in the same process.
     */
    public static boolean subscriptionsEnabled = false;
    public static boolean liveEnabled = false;
    /**
     * Nothing in this class assigns these. When either is true, the drawer omits Library and
     * Favorites, the lifecycle and AppManager setup is skipped, and applyAppConfig leaves the
     * subscription flag and the inclusive issue dialog alone.
     */
    public static boolean accountRequired = false;
    public static boolean accountLinked = false;
    public static boolean useFacebook = false;
    /**
     * brandStartIn is read from resources in onCreate and compared only with the three tab names
     * here. Any other value makes navigateToStartTab do nothing.
     */
    private static String brandStartIn, LIBRARY_TAB = "Library", MY_ACCOUNT_TAB = "MyAccount", LIVE_TAB = "Live";

    /**
     * These are cached so showTab reuses the same instance on later switches. The help tab is
     * built fresh each time instead.
     */
    Fragment issuesFragment, favoritesFragment, myAccountFragment, liveFragment, aboutFragment, archiveFragment;
    /**
     * The binder is non-null only while serviceBound is true. Code that reaches the manager
     * outside the connection callbacks checks serviceBound first.
     */
    FulfillmentService.FulfillmentBinder fulfillmentBinder;
    boolean serviceBound;

    /**
     * Holds one boolean, so the inclusive issue dialog is offered once for this app's stored data.
     */
    private final static String inclusiveIssuePrefsName = "InclusiveIssuePreferences";
    private final static String inclusiveIssueFirstKey = "InclusiveIssueFirst";
    /**
     * Maps an issue id string to its mib id for deliveries not yet reported. postPendingDownloads
     * retries these entries.
     */
    private final static String downloadCompletePrefsName = "DownloadCompletePreferences";

    /**
     * Runs for each DownloadManager completion broadcast. Only a successful status leads anywhere:
     * it calls processCompletedDownloads, which scans every stored download id and not just this
     * one. A failure only shows a toast.
     */
    private final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // A missing extra gives 0, and the query is then filtered by id 0.
            Long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            DownloadManager.Query query = new DownloadManager.Query().setFilterById(reference);
            Cursor cursor = downloadManager.query(query);
            // The filter names a single id, so the loop sees at most one row for that download.
            while(cursor.moveToNext()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch(status) {
                    case DownloadManager.STATUS_PAUSED:
                        Logger.i(logTag, "Download paused!");
                        break;
                    case DownloadManager.STATUS_PENDING:
                        Logger.i(logTag, "Download pending!");
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        Logger.i(logTag, "Download in progress!");
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Logger.i(logTag, "Download complete!");
                        processCompletedDownloads();
                        break;
                    case DownloadManager.STATUS_FAILED:
                        Logger.i(logTag, "Download failed!");
                        Toast.makeText(getApplicationContext(), "Download Failed!", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Logger.i(logTag, "Download is nowhere in sight");
                        break;
                }
            }
            cursor.close();
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy together with the completion receiver.
     */
    private final BroadcastReceiver downloadNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Download notification clicks are ignored.
        }
    };

    /**
     * Both branches below run the same four steps in the same order. Only the branch that waits
     * for a config also navigates to the brand's start tab, so that move happens only when the
     * config arrives after binding.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            fulfillmentBinder = (FulfillmentService.FulfillmentBinder) service;
            // Set before the config check so processCompletedDownloads, called just below, reports
            // deliveries through the binder instead of storing them for later.
            serviceBound = true;
            if ( fulfillmentBinder.getManager().hasAppConfig() ) {
                // Fulfillment already has the AppConfig, just apply it
                invalidateOptionsMenu();
                postPendingDownloads();
                processCompletedDownloads();
                applyAppConfig();
            } else {
                // The service is not ready, wait for the AppConfig
                fulfillmentBinder.getManager().addCallback(new FulfillmentManager.ConfigCallback() {
                    @Override
                    public void onAppConfig(AppConfig appConfig) {
                        // The callback removes itself first, so it runs once per connection.
                        fulfillmentBinder.getManager().removeCallback(this);
                        // With no config, only the toast is shown. The menu, downloads,
                        // subscription flag, analytics and start tab stay as they were until a
                        // later connection.
                        if ( appConfig == null ) {
                            Toast.makeText(getApplicationContext(), R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show();
                        } else {
                            invalidateOptionsMenu();
                            postPendingDownloads();
                            processCompletedDownloads();
                            applyAppConfig();
                            navigateToStartTab();
                        }
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From now on processCompletedDownloads stores finished deliveries in the
            // download-complete preferences instead of reporting them.
            fulfillmentBinder = null;
            serviceBound = false;
        }
    };

    /**
     * Live and My Account are chosen only when their feature flags are on. Otherwise nothing
     * happens and the current tab stays. brandStartIn is set in onCreate, which returns before any
     * service callback can run on the main thread.
     */
    public void navigateToStartTab(){
        if (brandStartIn.equals(LIBRARY_TAB)) {
            showTab(issuesTitle);
        } else if (brandStartIn.equals(LIVE_TAB)){
            if (WhiteLabelActivity.liveEnabled) {
                showTab(WhiteLabelActivity.liveTitle);
            }
        } else if (brandStartIn.equals(MY_ACCOUNT_TAB)){
            if (WhiteLabelActivity.subscriptionsEnabled) {
                showTab(WhiteLabelActivity.myAccountTitle);
            }
        }
    }

    /**
     * Scans the store view-state preferences for keys containing "_downloadID" whose download id
     * now has a finished file. For example, key "1234_downloadID" gives issue id "1234", looks up
     * "1234_MibId" for the mib id, and parses product id 1234. Each such issue is reported (or
     * stored for retry), handed to mibController to decompress, unlisted and logged to analytics.
     * Downloads that have not finished keep their key for a later call.
     */
    protected void processCompletedDownloads() {
        SharedPreferences sp = getSharedPreferences("AlvaVexStoreItemViewStates", MODE_PRIVATE);
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Iterate through the SharedPreferences looking for a downloadId
        for ( String key : sp.getAll().keySet() ) {
            // Any key containing the marker qualifies. The issue id is everything before the
            // marker's first occurrence.
            if ( key.contains("_downloadID") ) {
                long downloadId = sp.getLong(key, 0L);
                // 0 is both the default for a missing value and the "no download" marker, so such
                // keys are skipped and left in place.
                if ( downloadId != 0L ) {
                    // DownloadManager returns a URI here only for a successfully finished
                    // download, so running or failed ones are skipped.
                    Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
                    if ( uri != null ) {
                        // The download finished
                        final String issueId = key.substring(0, key.indexOf("_downloadID"));
                        final int mibId = sp.getInt(issueId + "_MibId", -1);
                        // If the issue id is not numeric, the product id stays -1 and is reported
                        // as -1.
                        long productId = -1;
                        try {
                            productId = Long.valueOf(issueId);
                        } catch (NumberFormatException e) {
                        }
                        // A missing mib id (-1) skips the report but still decompresses the file
                        // and removes the key below.
                        if ( mibId != -1 ) {
                            // serviceBound is checked first because the binder is null until the
                            // service connects.
                            if ( serviceBound && fulfillmentBinder.getManager().hasAppConfig() ) {
                                // On failure, the issue id and mib id pair goes to the
                                // download-complete preferences, and postPendingDownloads retries
                                // it on the next connection.
                                fulfillmentBinder.getManager().reportDelivery(productId, mibId, new FulfillmentManager.DownloadCallback() {
                                    @Override
                                    public void onSuccess() {
                                    }

                                    @Override
                                    public void onFailure() {
                                        // Delivery failed; keep it so it can be retried later.
                                        SharedPreferences sp = getSharedPreferences(downloadCompletePrefsName, MODE_PRIVATE);
                                        sp.edit().putInt(issueId, mibId).apply();
                                    }
                                });
                            } else {
                                // Service is not ready; keep it so it can be retried later.
                                SharedPreferences pendingPrefs = getSharedPreferences(downloadCompletePrefsName, MODE_PRIVATE);
                                pendingPrefs.edit().putInt(issueId, mibId).apply();
                            }
                        }
                        // The "_downloadID" entry is removed once the file is handed to mibController,
                        // so a later call neither hands it on again nor repeats "Issue Delivered".
                        // The URI may be a content URI whose path is not the file: the file's path
                        // comes from the download's local URI.
                        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                        // The local URI is turned into a plain file path. If the query returns no
                        // row, the path is null.
                        String mibPath = cursor.moveToFirst() ? Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath() : null;
                        cursor.close();
                        mibController.decompress(mibPath, null);
                        sp.edit().remove(key).apply();
                        AnalyticsEvent analyticsEvent = new AnalyticsEvent();
                        analyticsEvent.mEventDescription = "Issue Delivered";
                        // The "issue" parameter carries the mib id, not the issue id.
                        analyticsEvent.mParameters.put("issue", String.valueOf(mibId));
                        EventBus.getDefault().post(analyticsEvent);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bind the fulfillment service.
        bindService(new Intent(getApplicationContext(), FulfillmentService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // Crash reporting starts disabled; only the consent check in onStart enables it. When an
        // account is linked or required, the lifecycle and AppManager setup is skipped.
        boolean isRequired = ( accountLinked || accountRequired);
        if (isRequired) {
            initCrashReporting(false);
        } else {
            // When this branch is skipped, onActivityResult still forwards results to
            // LifecycleHandler, and onStart, onStop and onDestroy still reach AppManager.
            getApplication().registerActivityLifecycleCallbacks(LifecycleHandler.getInstance());
            AppManager.getInstance().init(getApplicationContext());
            initCrashReporting(false);
        }

        //set the app icon
        ActionBar actionBar = getActionBar();
        actionBar.setIcon(R.drawable.app_icon);

        //initialize the drawer
        drawerToggle = new DrawerToggle(
                this,         //the activity for the drawer
                drawerLayout, //the drawer layout
                R.drawable.ic_drawer,    //the drawer toggle icon
                0, //open drawer content-description
                0, //close drawer content-description
                navigationBackground){

            @Override
            public void onDrawerStateChanged(int newState){
                // Refreshes the Library row's badge as the drawer starts to move, using the count
                // stored under "Badge Count". For example, a count of 3 shows "3", and 0 hides the
                // label.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    //prepare the new items
                    final SharedPreferences preferences = getSharedPreferences("Badge New", Context.MODE_PRIVATE);
                    int issueCount = preferences.getInt("Badge Count", 0);

                    //find the library nav drawer button in the list
                    final View viewByTag = navigationList.findViewWithTag(issuesTitle);
                    // The Library row is found by its tag and is absent when the account flags
                    // drop it from the drawer, so the lookup can be null.
                    if (viewByTag != null) {
                        final TextView newLabel = viewByTag.findViewById(R.id.nav_drawer_new_items);

                        //update the details
                        newLabel.setText(String.valueOf(issueCount));
                        newLabel.setVisibility(issueCount > 0 ? View.VISIBLE : View.GONE);
                    }
                }
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        //retrieve application strings
        final Resources appResources = getResources();
        // These flags are read again on every onCreate. subscriptionsEnabled, by contrast, changes
        // only when an AppConfig is applied.
        liveEnabled = appResources.getBoolean(R.bool.brand_live_enabled);
        useFacebook = appResources.getBoolean(R.bool.use_fb);
        if(useFacebook){
            Logger.d(logTag, "use_fb==="+useFacebook);
            // The SDK is initialized only when the brand flag is on.
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
        brandStartIn = appResources.getString(R.string.brand_start_in);

        // Both receivers live as long as this activity instance and are unregistered in onDestroy.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadNotificationReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));

        // Titles must be loaded before the link handling and setupNavigationDrawer below, which
        // use them as drawer labels and tab tags.
        nowreadingTitle = appResources.getString(R.string.nowreading_title);
        issuesTitle = appResources.getString(R.string.issues_title);
        favoritesTitle = appResources.getString(R.string.favorites_title);
        myAccountTitle = appResources.getString(R.string.myaccount_title);
        liveTitle = appResources.getString(R.string.live_title);
        helpTitle = appResources.getString(R.string.help_title);
        aboutTitle = appResources.getString(R.string.about_title);
        archiveTitle = appResources.getString(R.string.archive_title);

        //handle launch intent
        final Intent launchIntent = getIntent();
        // A launch from the recents list is skipped so an old link is not replayed. After a link
        // is handled, the intent is replaced with a plain ACTION_MAIN, so later getIntent calls no
        // longer see the link.
        if (launchIntent != null && (launchIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0 && handleInternalLinkIntent(launchIntent)) {
            setIntent(new Intent(Intent.ACTION_MAIN));
        }

        setupNavigationDrawer();
        Initializer.init(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();

        AppManager manager = AppManager.getInstance();
        // The catalog is refreshed only when AppManager is ready, matching the stopRefresh in
        // onStop.
        if (manager.isReady()) {
            manager.refreshCatalog();
        }

        // Consent arrives asynchronously. Crash reporting is switched on only if it is granted; a
        // failure is just logged.
        getSubscriptionHelper().getConsent(consent -> initCrashReporting(consent),
                e -> Logger.e(logTag, "Unable to get consent", e));
    }
    /**
     * Does nothing for false, so the calls in onCreate leave reporting off. For true, it starts
     * Fabric with Crashlytics and attaches three fixed string keys to reports.
     */
    void initCrashReporting(Boolean enabled) {
        if (enabled) {
            Crashlytics crashlytics = new Crashlytics();
            Fabric.with(this, crashlytics);
            Crashlytics.setString("manifest git sha","6636202");
            Crashlytics.setString("flavor","google");
            Crashlytics.setString("alvavex version", "6.5.2");
        }
    }

    /**
     * Builds the drawer rows in a fixed order. For example, with no account flags and both
     * subscriptions and Live off, the rows are Now Reading, Library, Favorites, Help, About, so
     * index 3 is Help, where applyAppConfig may later insert My Account. The header is inflated
     * and added only once, while the adapter is replaced on each call.
     */
    private void setupNavigationDrawer() {
        final List<Pair<Integer, String>> drawerItems = new ArrayList<Pair<Integer, String>>();
        drawerItems.add(new Pair<Integer, String>(R.drawable.now_reading, nowreadingTitle));
        if (!(WhiteLabelActivity.accountLinked || WhiteLabelActivity.accountRequired)) {
            drawerItems.add(new Pair<Integer, String>(R.drawable.library, issuesTitle));
            drawerItems.add(new Pair<Integer, String>(R.drawable.favorites, favoritesTitle));
        }
        if (WhiteLabelActivity.subscriptionsEnabled) {
            drawerItems.add(new Pair<Integer, String>(R.drawable.my_account, myAccountTitle));
        }
        if(liveEnabled){
            drawerItems.add(new Pair<Integer, String>(R.drawable.live, liveTitle));
        }
        drawerItems.add(new Pair<Integer, String>(R.drawable.help, helpTitle));
        drawerItems.add(new Pair<Integer, String>(R.drawable.about, aboutTitle));
        if (navigationHeader == null) {
            navigationHeader = getLayoutInflater().inflate(R.layout.navigation_drawer_header, null);
            final ImageView navigationLogo = navigationHeader.findViewById(R.id.nav_drawer_logo);
            // The logo is looked up by name at runtime. A result of 0 means the brand has no such
            // drawable, and the layout's default image stays.
            final int logoRes = getResources().getIdentifier("menu_top_logo", "drawable", getPackageName());
            if (logoRes != 0) {
                navigationLogo.setImageResource(logoRes);
            }
            navigationList.addHeaderView(navigationHeader);
        }
        // Adding the header makes the list wrap this adapter in a HeaderViewListAdapter, which
        // applyAppConfig relies on when it casts.
        navigationAdapter = new BaseActivity.DrawerAdapter(this, 0, drawerItems);
        navigationList.setAdapter(navigationAdapter);
        navigationList.setOnItemClickListener(drawerItemClickListener);
    }

    /**
     * Now Reading pops the back stack down to its entry and turns the scrubber off. Every other
     * tag recolors the drawer and shows the action bar. A fragment is chosen only if none with
     * that tag is already attached, so choosing the current tab just closes the drawer and posts
     * no screen event. Because the title checks are separate ifs, a later match overrides an
     * earlier one.
     */
    @Override
    protected void showTab(String tabTag) {
        final FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment fragment = null;
        String tag = null;
        if (nowreadingTitle.equals(tabTag)) {
            Logger.i(logTag, "Now Reading");
            // Flag 0 keeps the entry named nowreadingTitle and pops everything above it. If no
            // entry has that name, nothing is popped.
            fragmentManager.popBackStack(nowreadingTitle, 0);
            final ScrubberEvent scrubberEvent = new ScrubberEvent();
            scrubberEvent.mAction = "off";
            EventBus.getDefault().post(scrubberEvent);
        } else {
            //use a slightly different color for the Navigation Panel for all the other tabs
            final int newColor = getResources().getColor(R.color.solid_grey_40);
            // The color is set only when it differs from the current one.
            if (navigationBackground.getColor() != newColor) {
                navigationBackground.setColor(newColor);
            }

            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
        if (issuesTitle.equals(tabTag)) {
            if (fragmentManager.findFragmentByTag(issuesTitle) == null) {
                if (issuesFragment == null) {
                    issuesFragment = new IssuesFragment();
                }
                fragment = issuesFragment;
                tag = tabTag;
            }
        }
        if (favoritesTitle.equals(tabTag)) {
            if (fragmentManager.findFragmentByTag(favoritesTitle) == null) {
                if (favoritesFragment == null) {
                    favoritesFragment = new FavoritesFragment();
                }
                fragment = favoritesFragment;
                tag = tabTag;
            }
        }
        if (myAccountTitle.equals(tabTag)) {
            if (fragmentManager.findFragmentByTag(myAccountTitle) == null) {
                if (myAccountFragment == null) {
                    myAccountFragment = new MyAccountFragment();
                }
                fragment = myAccountFragment;
                tag = tabTag;
            }
        }
        if (liveTitle.equals(tabTag)){
            if (fragmentManager.findFragmentByTag(liveTitle) == null) {
                if(liveFragment == null){
                    liveFragment = new LiveFragment();
                }
                fragment = liveFragment;
                tag = tabTag;
            }
        }
        if (helpTitle.equals(tabTag)) {
            if (fragmentManager.findFragmentByTag(helpTitle) == null) {
                // Help is the one tab built fresh each time rather than cached.
                fragment = new HelpFragment();
                tag = tabTag;
            }
        }
        if (aboutTitle.equals(tabTag)) {
            if (fragmentManager.findFragmentByTag(aboutTitle) == null) {
                if (aboutFragment == null) {
                    aboutFragment = new AboutFragment();
                }
                fragment = aboutFragment;
                tag = tabTag;
            }
        }
        if (archiveTitle.equals(tabTag)) {
            if (fragmentManager.findFragmentByTag(archiveTitle) == null) {
                if (archiveFragment == null) {
                   archiveFragment = new ArchiveFragment();
                }
                fragment = archiveFragment;
                tag = tabTag;
            }
        }
        if (fragment != null && tag != null) {
            // Other tabs pop back to Now Reading first, so they replace one another. Archive is
            // pushed on top of whatever tab is showing.
            if (!archiveTitle.equals(tabTag)) {
                fragmentManager.popBackStack(nowreadingTitle, 0);
            }
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment, tag);
            // The back-stack entry is named after the tag, which is what the popBackStack calls
            // above search for.
            fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.commit();
        }
        // Only a newly shown fragment posts a screen event. Now Reading never does, because its
        // tag stays null.
        if (tag != null) {
            final AnalyticsEvent analyticsEvent = new AnalyticsEvent();
            analyticsEvent.mScreenTag = tag;
            EventBus.getDefault().post(analyticsEvent);
        }
        //close the drawer
        drawerLayout.closeDrawer(navigationList);
    }

    @Override
    public void onEventMainThread(SwitchFragmentEvent switchFragmentEvent) {
        // The event's string is treated as a tab title, so it must match one of the loaded titles
        // to switch anything.
        showTab(switchFragmentEvent.fragment);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume() {
        AppEventsLogger.activateApp(this);
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Share visibility follows the config only once it is available. Until then the item keeps
        // its current state.
        if ( serviceBound && fulfillmentBinder.getManager().hasAppConfig() ) {
            AppConfig config = fulfillmentBinder.getManager().getAppConfig();
            // Show the share item only when the AppConfig allows sharing
            shareMenuItem.setVisible(config.isSharingEnabled());
        }
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // If the drawer is already open when creation finishes, the action bar gets a black
        // background.
        if (drawerLayout.isDrawerOpen(navigationList)) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();

        AppManager manager = AppManager.getInstance();
        // Mirrors onStart and stops refreshing only when AppManager is ready.
        if (manager.isReady()) {
            manager.stopRefresh();
        }
    }

    @Override
    protected void onDestroy() {
        unbindService(serviceConnection);

        // During a configuration change the shared AppManager is kept for the new instance. It is
        // released only on a real finish.
        if ( !isChangingConfigurations() ) {
            AppManager.getInstance().release();
        }
        unregisterReceiver(downloadCompleteReceiver);
        unregisterReceiver(downloadNotificationReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike onCreate, this handles links without the recents check and does not replace the
        // intent.
        handleInternalLinkIntent(intent);
    }

    protected boolean handleInternalLinkIntent(Intent intent) {
        boolean ret = false;
        final Uri uri = intent.getData();
        if (uri != null && uri.getScheme() != null && uri.getScheme().equals("internal")) {
            final InternalLinkEvent internalLinkEvent = new InternalLinkEvent();
            internalLinkEvent.mDestination = uri.getSchemeSpecificPart().substring(2);
            onEvent(internalLinkEvent);
            ret = true;
        }
        return ret;
    }

    @Override
    public void onEvent(InternalLinkEvent internalLinkEvent) {
        super.onEvent(internalLinkEvent);

        // Internal link examples:
        //   internal://issue/2
        //   internal://issue/2/open
        //   internal://issue/2/<verticalId>/<blockId>
        //   internal://subscriptions/open
        //   internal://library/open
        final String[] path = internalLinkEvent.mDestination.split("/");
        // A destination of "/" splits into an empty array and is ignored.
        if (path.length >= 1) {
            final String target = path[0];
            final String action = path.length > 1 ? path[1] : null;
            if ("issue".equalsIgnoreCase(target)) {
                // A missing or non-numeric action leaves the id at -1. Long.valueOf(null) also
                // throws NumberFormatException, so "issue" alone is logged the same way.
                long issueId = -1;
                try {
                    issueId = Long.valueOf(action);
                } catch (NumberFormatException e) {
                    // Unable to parse issueId
                    Logger.e(logTag, "Unable to parse issue id", e);
                }

                // A third segment other than "open" is read as a vertical id. For example,
                // "issue/2/v5/b7" looks up issue 2 and opens vertical "v5" at block "b7".
                // "issue/2" and "issue/2/open" go to the preview branch below.
                if ( path.length > 2 && !"open".equalsIgnoreCase(path[2]) ) {
                    // An unparsable id with a vertical segment does nothing, not even a toast.
                    if ( issueId != -1 ) {
                        ProductInfo pInfo = AppManager.getInstance().getCatalog().find(issueId, 0);
                        // The issue is opened at the vertical only when getMibPath() is non-empty
                        // and getState() is 4. In every other case the library tab shows a preview.
                        // Block id path[3] is optional.
                        if ( pInfo == null ) {
                            Toast.makeText(getApplicationContext(), "Unable to find issue", Toast.LENGTH_SHORT).show();
                        } else if ( TextUtils.isEmpty(pInfo.getMibPath()) || pInfo.getState() != 4) {
                            IssuePreviewEvent issuePreviewEvent = new IssuePreviewEvent();
                            issuePreviewEvent.mProduct = pInfo;
                            issuePreviewEvent.mOnlyThisProduct = true;
                            showTab(issuesTitle);
                            // The event is posted as sticky after showTab, so the library fragment
                            // receives it even if it subscribes only after its transaction
                            // commits.
                            EventBus.getDefault().postSticky(issuePreviewEvent);
                        } else {
                            final LoadNewMIBEvent loadNewMIBEvent = new LoadNewMIBEvent();
                            loadNewMIBEvent.mMIBPath = pInfo.getMibPath();
                            loadNewMIBEvent.mStartVerticalId = path[2];
                            if ( path.length > 3 ) {
                                loadNewMIBEvent.mStartBlockId = path[3];
                            }
                            EventBus.getDefault().post(loadNewMIBEvent);
                        }
                    }
                } else {
                    // Previews a new product carrying only the id and type 0. An unparsable id
                    // reaches here as -1.
                    IssuePreviewEvent issuePreviewEvent = new IssuePreviewEvent();
                    issuePreviewEvent.mProduct = new ProductInfo(getApplicationContext());
                    issuePreviewEvent.mProduct.setId(issueId);
                    issuePreviewEvent.mProduct.setType(0);
                    issuePreviewEvent.mOnlyThisProduct = true;
                    showTab(issuesTitle);
                    EventBus.getDefault().postSticky(issuePreviewEvent);
                }
            }
            // The checks on target are separate ifs, not else-ifs. "subscriptions/open" also
            // reaches the generic "open" check below, where it matches no target.
            if ( "subscriptions".equalsIgnoreCase(target) ) {
                // SubscriptionPopupEvent is handled by onEventMainThread below, which shows the
                // popup.
                if ( "open".equalsIgnoreCase(action) ) {
                    // Show a dialog with subscription offers.
                    EventBus.getDefault().post(new SubscriptionPopupEvent());
                } else {
                    IssuePreviewEvent issuePreviewEvent = new IssuePreviewEvent();
                    issuePreviewEvent.mProduct = new ProductInfo(getApplicationContext());
                    long subscriptionId = -1;
                    try {
                        subscriptionId = Long.valueOf(action);
                    } catch (NumberFormatException e) {
                        // Unable to parse subscriptionId
                        Logger.e(logTag, "Unable to parse subscription id", e);
                    }
                    issuePreviewEvent.mProduct.setId(subscriptionId);
                    // Subscriptions get type 1 where issues get 0. An unparsable action gives id
                    // -1.
                    issuePreviewEvent.mProduct.setType(1);
                    issuePreviewEvent.mOnlyThisProduct = true;
                    showTab(issuesTitle);
                    EventBus.getDefault().postSticky(issuePreviewEvent);
                }
            }
            if ( "open".equalsIgnoreCase(action) ) {
                if("library".equalsIgnoreCase(target)) {
                    showTab(issuesTitle);
                }
                if ( "help".equalsIgnoreCase(target) ) {
                    showTab(helpTitle);
                }
                if ( "my_account".equalsIgnoreCase(target) ) {
                    showTab(myAccountTitle);
                }
                if ( "live".equalsIgnoreCase(target) ){
                    showTab(liveTitle);
                }
                if ( "now_reading".equalsIgnoreCase(target) ) {
                    showTab(nowreadingTitle);
                }
            }
        }
    }

    @Override
    public void onEventMainThread(DecompressEvent decompressEvent) {
        super.onEventMainThread(decompressEvent);
        // Only a finished, successful decompression is acted on.
        if ( decompressEvent.isDone ) {
            if ( decompressEvent.result ) {
                // The issue being read only gets its action bar back. Any other issue is reported
                // to the other side through replyMessenger.
                if (decompressEvent.mDecompressPath.equals(getCurrentIssuePath())) {
                    final ActionBar actionBar = getActionBar();
                    actionBar.show();
                } else {
                    // Tell the remote side that the issue is available
                    final Message m = Message.obtain();
                    // The "issueID" value carries the decompress path, not a numeric id. A
                    // RemoteException from send is ignored.
                    m.what = 6;
                    Bundle bundle = new Bundle();
                    bundle.putString("issueID", decompressEvent.mDecompressPath);
                    bundle.putBoolean("isAvailable", true);
                    m.setData(bundle);
                    try {
                        replyMessenger.send(m);
                    } catch (RemoteException e) {
                    }
                }
            }
        }
    }

    /**
     * Retries each stored delivery through the fulfillment manager. It is called only from the
     * service connection once the config is present, so the binder is set. Entries with mib id 0
     * are skipped and stay stored. An IllegalStateException for one key is logged and the loop
     * moves on to the next.
     */
    void postPendingDownloads() {
        SharedPreferences sp = getSharedPreferences(downloadCompletePrefsName, MODE_PRIVATE);
        for (final String key : sp.getAll().keySet()) {
            try {
                // Keys are the issue ids stored by processCompletedDownloads, parsed as long like
                // the product ids they are. A non-numeric key throws NumberFormatException, is
                // logged, and stays in the file.
                final long productId = Long.valueOf(key);
                final int mibId = sp.getInt(key, 0);
                if ( mibId != 0 ) {
                    fulfillmentBinder.getManager().reportDelivery(productId, mibId, new FulfillmentManager.DownloadCallback() {
                        @Override
                        public void onSuccess() {
                            SharedPreferences sp = getSharedPreferences(downloadCompletePrefsName, MODE_PRIVATE);
                            // The entry is removed only in onSuccess(). onFailure() leaves it, so the
                            // next bind retries it.
                            sp.edit().remove(key).apply();
                        }

                        @Override
                        public void onFailure() {
                            // Keep the entry so delivery can be retried later
                        }
                    });
                }
            } catch (IllegalStateException e) {
                Logger.e(logTag, "Unable post download complete", e);
            } catch (NumberFormatException e) {
                Logger.e(logTag, "Unable post download complete", e);
            }
        }
    }

    /**
     * Applies a fetched config in this order: consent-gated analytics, the one-time inclusive
     * issue offer, the subscription flag, the My Account drawer row, then share visibility.
     * Nothing happens when the manager has no config.
     */
    void applyAppConfig() {
        boolean isRequired = accountLinked || accountRequired;
        AppConfig config = fulfillmentBinder.getManager().getAppConfig();
        if ( config != null ) {
            // Now Finalize processing the callback
            getSubscriptionHelper().getConsent(consent -> initAnalytics(config, consent),
                    e -> Logger.e(logTag, "Unable to get consent", e));
            SharedPreferences sp = getSharedPreferences(inclusiveIssuePrefsName, MODE_PRIVATE);
            // The flag is cleared before the dialog shows, so the offer appears once even if it is
            // dismissed or declined.
            if (config.getInclusiveIssueId() != 0 && !isRequired && sp.getBoolean(inclusiveIssueFirstKey, true)) {
                sp.edit().putBoolean(inclusiveIssueFirstKey, false).apply();
                WhiteLabelActivity.ConfirmDialog cd = WhiteLabelActivity.ConfirmDialog.newInstance(R.string.inclusive_issue_download_dialog_title, R.string.inclusive_issue_download_dialog_text, config.getInclusiveIssueId());
                cd.show(getSupportFragmentManager(), null);
            }
            if (!isRequired) {
                final String apiState = config.getSubscriptionApiState();
                // A test device with state "test", or any device with state "production", enables
                // subscriptions. For example, a non-test device with "test" disables them.
                if (config.isTestDevice() && "test".equalsIgnoreCase(apiState)) {
                    subscriptionsEnabled = true;
                } else {
                    subscriptionsEnabled = "production".equalsIgnoreCase(apiState);
                }
            }
            // A config that enables subscriptions after the drawer was built without My Account
            // inserts that row at index 3. In the earlier example, it goes in before Help. The row
            // is skipped only if index 3 already has both the My Account icon and title.
            if (subscriptionsEnabled) {
                @SuppressWarnings("unchecked")
                final ArrayAdapter<Pair<Integer, String>> drawerAdapter = (ArrayAdapter<Pair<Integer, String>>)((HeaderViewListAdapter)navigationList.getAdapter()).getWrappedAdapter();
                final Pair<Integer, String> item = drawerAdapter.getItem(3);
                if (item.first != R.drawable.my_account && !item.second.equals(myAccountTitle)) {
                    drawerAdapter.insert(new Pair<Integer, String>(R.drawable.my_account, myAccountTitle), 3);
                }
            }

            if (shareMenuItem != null) {
                boolean shareable = config.isSharingEnabled();
                // invalidateOptionsMenu re-runs onPrepareOptionsMenu, which sets the same
                // visibility from the config.
                if (shareable != shareMenuItem.isVisible()) {
                    // Only take action if the shareable state changed.
                    shareMenuItem.setVisible(shareable);
                    invalidateOptionsMenu();
                }
            }
        }
    }

    /**
     * Without consent, the existing trackers are left unchanged. With consent, each tracker whose
     * key is non-null is added, and the list replaces the manager's trackers even when it is
     * empty.
     */
    void initAnalytics(AppConfig config, Boolean enabled) {
        if (enabled) {
            List<AnalyticsTracker> trackers = createAnalyticsTrackers();

            if (config.getLocalyticsKey() != null) {
                trackers.add(new LocalyticsTracker(getApplicationContext(), config.getLocalyticsKey(), config.getLocalyticsSenderId(), config.getLocalyticsPushEnabled()));
            }

            if (config.getOmnitureKey() != null) {
                trackers.add(new OmnitureTracker(getApplicationContext(), config.getOmnitureKey(), config.getOmnitureTrackingServer(), config.isOmnitureOfflineReportingEnabled()));
            }

            if (config.getFlurryKey() != null) {
                trackers.add(new FlurryTracker(getApplicationContext(), config.getFlurryKey()));
            }

            if (config.getGoogleAnalyticsKey() != null) {
                trackers.add(new GoogleAnalyticsTracker(getApplicationContext(), config.getGoogleAnalyticsKey()));
            }

            AnalyticsManager.getInstance().setTrackers(trackers);
        }
    }

    /**
     * Returns a fresh, mutable, empty list that initAnalytics appends to.
     */
    private ArrayList<AnalyticsTracker> createAnalyticsTrackers() {
        return new ArrayList<>();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SubscriptionPopupEvent subscriptionPopupEvent) {
        final SubscriptionsPopup subscriptionsPopup = SubscriptionsPopup.newInstance();
        // Each SubscriptionPopupEvent shows a new popup under the fixed tag "SubscriptionsPopup".
        subscriptionsPopup.show(getSupportFragmentManager(), "SubscriptionsPopup");
    }

    @SuppressWarnings("unused")
    public void onEventBackgroundThread(ProductPurchasedEvent productPurchasedEvent) {
        // Reports only when mResult is 1 and both a product and its currency are present. This
        // runs on a bus background thread.
        if (productPurchasedEvent.mResult == 1 && productPurchasedEvent.mProduct != null && productPurchasedEvent.mProduct.getCurrency() != null) {
            String currency = productPurchasedEvent.mProduct.getCurrency();
            // Dividing by 1000000 reads the price as micro-units, so 4990000 becomes "4.99".
            String price = String.valueOf(productPurchasedEvent.mProduct.getPrice()/1000000f);
            // Report the purchase to analytics
            AnalyticsEvent evt = new AnalyticsEvent();
            evt.mEventDescription = "Item purchased";
            HashMap<String, String> params = new HashMap<>();
            params.put("issue", productPurchasedEvent.mProduct.getName());
            params.put("price", price);
            params.put("currency", currency);
            // A fresh map replaces the event's parameters instead of adding to them.
            evt.mParameters = params;
            EventBus.getDefault().post(evt);
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(DecompressIssueEvent event) {
        // Unlike processCompletedDownloads, this passes the event's destination directory, and it
        // skips the call when there is no controller.
        if ( mibController != null ) {
            mibController.decompress(event.mMIBFilePath, event.mDestinationDirectory);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // LifecycleHandler receives results before the base class does, even when onCreate did not
        // register it.
        LifecycleHandler.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Title, message and issue id are kept in the arguments Bundle so they survive re-creation of
     * the dialog fragment.
     */
    public static class ConfirmDialog extends DialogFragment {
        public static ConfirmDialog newInstance(int title, int msg, final int id) {
            final Bundle args = new Bundle();
            args.putInt("title", title);
            args.putInt("msg", msg);
            args.putInt("id", id);
            ConfirmDialog dlg = new ConfirmDialog();
            dlg.setArguments(args);
            return dlg;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");
            int msg = getArguments().getInt("msg");
            final int id = getArguments().getInt("id");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Accepting starts the issue download through AppManager and
                                    // switches to Now Reading. Declining only cancels the dialog.
                                    AppManager.getInstance().downloadIssue(id);
                                    ((WhiteLabelActivity)getActivity()).showTab(BaseActivity.nowreadingTitle);
                                }
                            })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .create();
        }
    }

}
