/*
 * Hosts a navigation drawer that swaps the map, history and settings screens into one frame, and
 * keeps the ids of visited screens in a stack so Back can walk through them. Drawer taps go to
 * onNavigationItemSelected, which tries navigateTo first and falls back to the rate, share and
 * more-apps actions. A local broadcast with action "action_history_item_clicked", sent by the
 * history list, reopens the map with that broadcast's extras as its arguments. onCreate registers
 * that receiver and onDestroy unregisters it, and a configuration change rebuilds the ad banner.
 */
package calbera.gpsent.location.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.kobakei.ratethisapp.RateThisApp;

import calbera.gpsent.location.R;
import calbera.gpsent.location.analytics.AnalyticsEvent;
import calbera.gpsent.location.base.LocationHelper;
import calbera.gpsent.location.fragments.HistoryFragment;
import calbera.gpsent.location.fragments.MapFragment;
import calbera.gpsent.location.fragments.SettingsFragment;
import calbera.gpsent.location.util.AdManager;

import java.util.Stack;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Drawer item ids in visiting order, with the current screen on top; every access synchronizes
     * on the stack itself.
     */
    private final Stack<Integer> backStack = new Stack<>();

    /**
     * The extras carry "extra_history_item_latlng", which MapFragment reads in its map-ready
     * callback to place a marker there.
     */
    private final BroadcastReceiver itemClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            navigateTo(R.id.nav_map, intent.getExtras());
        }
    };

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /**
     * Builds the fragment, sets the title, tracks the event, replaces the frame's content, records
     * the id and checks the drawer entry. Any id other than map, history or settings returns false
     * with no side effects, which is how onNavigationItemSelected tells screens from actions. The
     * bundle may be null.
     */
    private boolean navigateTo(int item, Bundle bundle) {
        Fragment fragment;
        switch (item) {
            case R.id.nav_map:
                fragment = new MapFragment();
                setTitle(R.string.app_name);
                AdManager.trackEvent(AnalyticsEvent.MENU_MAP_CLICKED);
                break;
            case R.id.nav_history:
                fragment = new HistoryFragment();
                AdManager.trackEvent(AnalyticsEvent.MENU_HISTORY_CLICKED);
                setTitle(R.string.nav_history);
                break;
            case R.id.nav_settings:
                fragment = new SettingsFragment();
                AdManager.trackEvent(AnalyticsEvent.MENU_SETTINGS_CLICKED);
                setTitle(R.string.nav_settings);
                break;
            default:
                return false;
        }

        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
        synchronized (backStack) {
            // lastElement() is unboxed here, so the ids compare by value. Opening map, history,
            // history leaves [map, history], because a repeat of the top entry is not pushed.
            if (backStack.empty() || backStack.lastElement() != item)
                backStack.push(item);
        }
        // Keeps the drawer highlight right even when navigation comes from Back or the broadcast
        // rather than a drawer tap.
        navigationView.getMenu().findItem(item).setChecked(true);
        return true;
    }

    private boolean selectItem(int item) {
        return navigateTo(item, null);
    }

    /**
     * Swaps the banner for a new AdView in the same parent. The new view reuses the old id and
     * layout params, so the RelativeLayout placement is kept and loadBanner can find it by
     * R.id.ad_view. It starts GONE.
     */
    private void refreshAdBanner() {
        AdView oldAdView = findViewById(R.id.ad_view);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) oldAdView.getLayoutParams();
        RelativeLayout parent = (RelativeLayout) oldAdView.getParent();
        parent.removeView(oldAdView);
        oldAdView.destroy();

        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.ad_unit_id_banner));
        adView.setId(R.id.ad_view);
        adView.setLayoutParams(lp);
        adView.setVisibility(View.GONE);
        parent.addView(adView);

        // Same Play Services condition as in onCreate, so devices without it get no banner
        // request.
        if (AdManager.isPlayServicesAvailable(this))
            AdManager.loadBanner(this, R.id.ad_view);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Actions are tried only when selectItem returns false. An unknown id returns false and
        // leaves the drawer open.
        if (!selectItem(itemId)) {
            switch (itemId) {
                // Actions
                case R.id.nav_rate:
                    LocationHelper.rateApp(this);
                    AdManager.trackEvent(AnalyticsEvent.MENU_RATE_APP_CLICKED);
                    break;
                case R.id.nav_share:
                    LocationHelper.shareApp(this);
                    AdManager.trackEvent(AnalyticsEvent.MENU_SHARE_APP_CLICKED);
                    break;
                case R.id.nav_more:
                    LocationHelper.showMoreApps(this);
                    AdManager.trackEvent(AnalyticsEvent.MENU_MORE_APPS_CLICKED);
                    break;
                default:
                    return false;
            }
        }

        // Reached for both screens and actions, so the drawer closes after either kind of tap.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; the back stack is only used when the drawer is shut.
        if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
        else
            synchronized (backStack) {
                // With fewer than two entries there is no earlier screen, so the default Back
                // behaviour runs instead.
                if (backStack.size() < 2)
                    super.onBackPressed();
                else {
                    // Drops the current screen, then pops the previous one and navigates to it,
                    // which pushes it back. Example: [map, history, settings] becomes [map,
                    // history], showing history.
                    backStack.pop();
                    selectItem(backStack.pop());
                }
            }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Builds a new smart banner after the configuration change instead of keeping the view
        // created for the old one.
        refreshAdBanner();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Qualified: android.content.res.Configuration is imported for onConfigurationChanged.
        calbera.gpsent.location.base.Configuration.load(this);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle puts the drawer icon in the toolbar; syncState sets its initial state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.empty, R.string.empty);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        LocalBroadcastManager.getInstance(this).registerReceiver(itemClickReceiver, new IntentFilter("action_history_item_clicked"));

        // The first screen is always the map, and it becomes the bottom entry of the back stack.
        selectItem(R.id.nav_map);

        // Analytics, banner and interstitial are set up only when Play Services is present.
        if (AdManager.isPlayServicesAvailable(this)) {
            AdManager.initAnalytics(getApplication());
            AdManager.loadBanner(this, R.id.ad_view);
            AdManager.initInterstitial(this);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(itemClickReceiver);

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Lets the rating library record this start; MapFragment later asks it whether the rate
        // dialog is due.
        RateThisApp.onStart(this);
    }
}
