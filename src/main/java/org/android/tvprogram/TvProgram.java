/*
 * Main screen of the app: a drawer menu, the channel list fragment, a settings fragment and ads,
 * tied together by selectItem, which both the drawer and the list's swipe-to-refresh call. A
 * refresh starts a SyncTask whose callbacks on this activity drive the swipe spinner and clear
 * mSyncTask, so only one sync runs at a time. The alarms held by Commons are loaded in onResume
 * and written back in onPause, and the menu can list or cancel them. onCreate also schedules a
 * weekly background load through AlarmManager and, on Android O and newer, creates the
 * notification channel.
 */
package org.android.tvprogram;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.android.tvprogram.appreceiver.AppResultsReceiver;
import org.android.tvprogram.fragmentex.UtilFragmentEx;

/**
 * Serves as the SyncTask listener, as the cancel listener that stops a running sync, and as the
 * receiver of results sent back through AppResultsReceiver.
 */
public class TvProgram extends AppCompatActivity
        implements SyncTask.TripleRunnable, DialogInterface.OnCancelListener, AppResultsReceiver.Receiver
{
    public static final String CH_NAME = "NAME";
    public static final String TIME_STAMP = "TIME_STAMP";
    public static final String SCHED_ID = "SCHED_ID";
    public static final String INTENT_CHANGE_ALARM = "android.intent.action.ALARM_CHANGED";
    public static final String CHANNEL_ID = "org.android.tvprogram.notifications";
    private static final String PRIVACY_POLICY = "http://privacy.example/tvprogram/privacy_policy.html";

    private MainListFragment mMainList;
    
    private NavigationView mDrawerList;

    private DrawerLayout mDrawerLayout;
    private ViewGroup mMainContainer;

    private SharedPreferences mPref;

    private ActionBarDrawerToggle mDrawerToggle;
    private PendingIntent mLoadAlarmIntent;
    /**
     * Non-null while a sync runs; selectItem refuses a second refresh until onFinal or onCancel
     * sets it back to null.
     */
    private SyncTask mSyncTask = null;

    private AppWidgetManager appWidgetManager;
    private ComponentName thisWidget;
    /**
     * Recreated in each onResume; this activity is registered with it only between onResume and
     * onPause.
     */
    private AppResultsReceiver mReceiver;

    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    /**
     * Countdown of resumes without a ready interstitial before a new one is requested; see
     * onResume.
     */
    private int mAdCount = 3;

    public AppResultsReceiver getAppResReceiver() {
        return mReceiver;
    }

    /**
     * Registers a channel with default importance, badge and vibration; called only on API 26 and
     * up because NotificationChannel does not exist below that.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {

        CharSequence name = getString(R.string.channel_name);
        String description = getString(R.string.channel_description);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel =
                new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);
        channel.setShowBadge(true);
        channel.enableVibration(true);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    /**
     * Called by SyncTask before its background work; starts the spinner only when the fragment's
     * swipe layout exists and is not already refreshing.
     */
    @Override
    public void onInit() {
        SwipeRefreshLayout sl = mMainList.getSwipe();

        if (sl != null && !sl.isRefreshing()) {
            mMainList.getSwipe().setRefreshing(true);
        }
    }

    @Override
    public void onFinal() {
        // Clearing the task lets the next refresh start a new sync.
        mSyncTask = null;
        if (mMainList.getSwipe() != null) {
            mMainList.getSwipe().setRefreshing(false);
        }
    }

    /**
     * A failed or cancelled sync ends like a good one: spinner off and task cleared, with no
     * message to the user.
     */
    @Override
    public void onError() {
        onFinal();
    }

    /**
     * Forces day or night for this activity from the "night_mode" preference; onCreate calls it
     * before setContentView so the first layout already uses the chosen mode.
     */
    private void switchNightMode() {
        boolean value = mPref.getBoolean("night_mode", false);

        getDelegate().setLocalNightMode(value ? AppCompatDelegate.MODE_NIGHT_YES :
                AppCompatDelegate.MODE_NIGHT_NO);
        getDelegate().applyDayNight();
    }

    /**
     * Only an OK result whose bundle has "restart" set recreates the activity; other codes and a
     * null bundle are ignored.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        if(resultCode == RESULT_OK && resultData != null)
        {
            if(resultData.getBoolean("restart")) {
                recreate();
            }
        }
    }

    /**
     * Tells every placed instance of CurrentBroadcastlWidget that its collection view
     * R.id.widget_schedule must reload its data.
     */
    private void notifyWidgets() {
        int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);
        appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.widget_schedule);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver each resume; the settings fragment is handed whichever one is current
        // when it opens.
        mReceiver = new AppResultsReceiver(new Handler());
        mReceiver.addReceiver(this);

        // Deserialize saved data
        Commons.deSerialize(this);

        // Try interstitial first
        AudienceNetworkAds.initialize(this);

        // A loaded, still valid interstitial is shown; otherwise the count runs down and the
        // banner reloads. Example: from 3, resumes without a ready ad go 3 to 2, 2 to 1, 1 to 0,
        // and the fourth finds 0, requests a new interstitial and resets to 3, with the banner
        // loading on each of them.
        if (mInterstitialAd.isAdLoaded() && !mInterstitialAd.isAdInvalidated()) {
            mInterstitialAd.show();
        }
        else {
            if (mAdCount == 0) {
                mInterstitialAd.loadAd();
                mAdCount = 3;
            }
            else {
                mAdCount --;
            }

            mAdView.loadAd();
        }
    }

    @Override
    protected void onDestroy() {
        if (mInterstitialAd != null) {
            mInterstitialAd.destroy();
        }
        if (mAdView != null) {
            mAdView.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with addReceiver in onResume.
        mReceiver.removeReceiver(this);
        // Serialize data
        try {
            // A failed write is only printed, so the activity still pauses normally.
            Commons.serialize(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        switchNightMode();

        setContentView(R.layout.main);

        mMainList = UtilFragmentEx.instance(this,
                MainListFragment.class, getSupportFragmentManager(), null);
        // Swipe-to-refresh goes through the same menu path as the drawer's refresh item and so
        // shares its one-sync guard; mDrawerList is read when the refresh runs, after onCreate has
        // set it.
        mMainList.setRefreshRunnable(() -> selectItem(mDrawerList.getMenu().findItem(R.id.menu_refresh)));
        mMainList.setNotifyRunnable(() -> notifyWidgets());

        restoreMainFragment();

        // Init ads
        AudienceNetworkAds.initialize(this);

        mInterstitialAd = new InterstitialAd(this, "INTERSTITIAL_PLACEMENT_ID");

        mAdView = new AdView(this, "BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);

        adContainer.addView(mAdView);

        final MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // get app widget manager
        final Context context = getApplicationContext();
        appWidgetManager = AppWidgetManager.getInstance(context);
        thisWidget = new ComponentName(context, CurrentBroadcastlWidget.class);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        
        mDrawerList = findViewById(R.id.left_drawer);

        // Each drawer choice closes the drawer and is handled by selectItem; returning true shows
        // the item as selected.
        mDrawerList.setNavigationItemSelectedListener(menuItem -> {
            mDrawerLayout.closeDrawer(mDrawerList);
            selectItem(menuItem);

            return true;
        });
        
        mMainContainer = mDrawerLayout.findViewById(R.id.main_contain_id);

        // Links the toolbar's home button to the drawer; added below as a drawer listener so its
        // icon follows the drawer's slide.
        mDrawerToggle = new MyDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.app_name, R.string.app_name, mMainContainer, mDrawerList);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(this, LoaderService.class);
        // FLAG_UPDATE_CURRENT with request code 0 gives the same PendingIntent on every launch, so
        // the cancel below removes the alarm set by an earlier launch before a new one is set.
        mLoadAlarmIntent = PendingIntent.getService(this, 0,
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Start time is the first day of the current week at the current time of day, moved one
        // week ahead. Example: on a Wednesday at 14:30 with Monday as first day, the first load is
        // next Monday at 14:30, then about every 7 days.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        cal.add(Calendar.WEEK_OF_MONTH, 1);

        // Update alarm next week
        am.cancel(mLoadAlarmIntent);
        // Inexact, so the system may shift the time to group wakeups; RTC_WAKEUP wakes the device
        // for it.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY * 7, mLoadAlarmIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the drawer icon to the drawer's restored open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the activity when the drawer is shut.
        if(mDrawerLayout.isDrawerOpen(GravityCompat.START))
        {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    private void selectItem(MenuItem menuItem)
    {
        // Alarms the user has set, keyed by the integer that cancel-all passes to makePending;
        // read once for both alarm menu items.
        final ScheduleTable alarms = Commons.getEventList();
        PendingIntent pIntent;

        switch (menuItem.getItemId()) {
            case R.id.menu_alarm_list:
                if (alarms.size() > 0) {

                    AlertDialog.Builder bld = new AlertDialog.Builder(this);
                    // Lists a copy of the alarms' values; the dialog is cancelable and tapping a
                    // row does nothing.
                    bld.setCancelable(true)
                        .setTitle(R.string.str_going)
                        .setAdapter(new ArrayAdapter<ScheduleTable.ScheduleItem>(this, R.layout.scheditem,
                                new ArrayList<>(alarms.values())) {
                            @NonNull
                            @Override
                            public View getView (int position, View convertView,
                                                 @NonNull ViewGroup parent) {
                                View v = convertView;

                                // Reuses a recycled row view when the list offers one.
                                if (v == null) {
                                    v = LayoutInflater.from(TvProgram.this)
                                            .inflate(R.layout.scheditem, parent, false);
                                }

                                ScheduleTable.ScheduleItem ti = getItem(position);

                                TextView time = v.findViewById(R.id.item_time_text);
                                TextView desc = v.findViewById(R.id.item_desc_text);
                                final ImageView im = v.findViewById(R.id.item_chan_logo);

                                Calendar cal = Calendar.getInstance();

                                cal.setTimeInMillis(ti.getTimeStamp());

                                time.setText(DateFormat.format("kk:mm", cal));

                                // Times for which Commons.getTimeDiff is negative turn red, the
                                // rest take the list fragment's green.
                                if(Commons.getTimeDiff(cal.getTimeInMillis()) < 0) {
                                    time.setTextColor(Color.RED);
                                }
                                else {
                                    time.setTextColor(mMainList.colorGreen);
                                }

                                desc.setText(ti.getName());
                                // Handler() binds to the thread running getView, the UI thread, so
                                // setImageBitmap runs there.
                                ImageLoader.process(ti.getChannelImage(), bitmap -> {
                                    im.setImageBitmap(bitmap);
                                }, new Handler());
                                return v;
                            }
                        }, (dialog, which) -> {

                        }).show();
                } else {
                    Snackbar.make(mMainContainer, getString(R.string.str_alarm_no), Snackbar.LENGTH_SHORT).show();
                }
                break;

            case R.id.menu_cancel_all:
                if (alarms.size() > 0) {
                    Iterator<Integer> iter = alarms.keySet().iterator();
                    while (iter.hasNext()) {
                        int key = iter.next();

                        ScheduleTable.ScheduleItem item = alarms.get(key);
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(item.getTimeStamp());
                        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so
                        // only alarms still registered are cancelled; the map is cleared either
                        // way.
                        pIntent = mMainList.makePending(item.getName(), cal, key,
                                PendingIntent.FLAG_NO_CREATE);
                        if (pIntent != null) {
                            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                            am.cancel(pIntent);
                        }
                    }

                    alarms.clear();

                    // Tells listeners that no alarm is set any more; the widgets refresh
                    // afterwards.
                    sendBroadcast(new Intent(INTENT_CHANGE_ALARM)
                            .putExtra("alarmSet", false));
                    Snackbar.make(mMainContainer, getString(R.string.str_alarm_set_off),
                            Snackbar.LENGTH_SHORT).show();
                    notifyWidgets();
                } else {
                    Snackbar.make(mMainContainer, getString(R.string.str_alarm_no),
                            Snackbar.LENGTH_SHORT).show();
                }
                break;

            case R.id.menu_refresh:
                // The task starts with this activity as its listener; a second request while it
                // runs only shows a message.
                if (mSyncTask == null) {
                    mSyncTask = (SyncTask) (new SyncTask(this, this))
                            .execute();
                } else {
                    Snackbar.make(mMainContainer,
                            getString(R.string.str_is_loading), Snackbar.LENGTH_SHORT).show();
                }
                break;

            case R.id.menu_exit:
                finish();
                break;

            case R.id.menu_about:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(PRIVACY_POLICY));
                startActivity(browserIntent);
                break;

            case R.id.menu_main_list:
                restoreMainFragment();
                break;

            case R.id.menu_settings:
                Bundle args = new Bundle();
                args.putParcelable(Commons.RECEIVER, mReceiver);

                // Settings get the current receiver, so a "restart" result reaches
                // onReceiveResult; the fragment replaces the list under the Commons.SETTINGS tag.
                Fragment sf = UtilFragmentEx.instance(this, SetPrefsFragment.class,
                                getSupportFragmentManager(), args);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.main_contain_id, sf, Commons.SETTINGS);
                ft.commit();

                break;
        }
    }

    /**
     * Puts the one list fragment instance back into the container, replacing settings if they are
     * shown.
     */
    private void restoreMainFragment()
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_contain_id, mMainList);
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        // The drawer toggle gets the home button first.
        if (mDrawerToggle.onOptionsItemSelected(menuItem)) {
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Cancelling the dialog stops the sync: cancel(true) interrupts it, SyncTask's isCancelled
     * checks end its loops, and onCancelled reports onError.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        mSyncTask.cancel(true);
        mSyncTask = null;
    }
}
