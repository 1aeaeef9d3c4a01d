/*
 * Drives the TvProgram activity and LoaderService under Robolectric, using the package's Feeds
 * helpers to pick drawer items and to poll until a condition holds. The activity tests reach the
 * settings and main-list screens through the drawer, then check preference summaries,
 * pull-to-refresh, night mode, the about and exit items, and how often the interstitial loads. The
 * service tests serve a feed from a local server backed by a temporary folder. They follow the
 * progress and result notifications and the stored schedule rows.
 */
package org.android.tvprogram;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.facebook.ads.InterstitialAd;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import feedstub.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Gives each test a fresh directory for the feed's data files, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Waits until the container really holds a SetPrefsFragment before casting, since the drawer's
     * fragment change may not be in place at once.
     */
    private static SetPrefsFragment settings(TvProgram app) {
        Feeds.drawer(app, R.id.menu_settings);
        Feeds.waitFor(() -> app.getSupportFragmentManager().findFragmentById(R.id.main_contain_id) instanceof SetPrefsFragment);
        return (SetPrefsFragment) app.getSupportFragmentManager().findFragmentById(R.id.main_contain_id);
    }

    private static void mainList(TvProgram app) {
        Feeds.drawer(app, R.id.menu_main_list);
        Feeds.waitFor(() -> app.getSupportFragmentManager().findFragmentById(R.id.main_contain_id) instanceof MainListFragment);
    }

    @Test
    public void settingsChangeTheSearchSummaryAndPullToRefresh() {
        TvProgram app = Robolectric.buildActivity(TvProgram.class).setup().get();
        SetPrefsFragment sf = settings(app);
        ListPreference internet = sf.findPreference(app.getString(R.string.pref_internet_mode));
        assertEquals(app.getString(R.string.summary_internet_preference), internet.getSummary());
        // A value of "2" makes the summary entry 2 of pref_array_strings, while "0" brings back
        // the generic summary rather than entry 0.
        internet.setValue("2");
        assertEquals(app.getResources().getStringArray(R.array.pref_array_strings)[2], internet.getSummary());
        internet.setValue("0");
        assertEquals(app.getString(R.string.summary_internet_preference), internet.getSummary());

        // Each pass reopens settings because mainList replaced that fragment. The list's swipe
        // refresh must be enabled exactly when swipe_mode_off is unchecked.
        for (boolean off : new boolean[]{true, false}) {
            ((SwitchPreferenceCompat) settings(app).findPreference("swipe_mode_off")).setChecked(off);
            mainList(app);
            assertEquals(!off, Feeds.main(app).getSwipe().isEnabled());
        }
    }

    @Test
    public void nightModeRestartsTheActivityInTheNightTheme() {
        ActivityController<TvProgram> controller = Robolectric.buildActivity(TvProgram.class).setup();
        ((SwitchPreferenceCompat) settings(controller.get()).findPreference("night_mode")).setChecked(true);
        // Night mode counts as applied only when both the delegate's local mode and the resources'
        // uiMode say night. After the restart, the container must no longer show the settings
        // screen.
        Feeds.waitFor(() -> controller.get().getDelegate().getLocalNightMode() == AppCompatDelegate.MODE_NIGHT_YES
                && (controller.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        Fragment shown = controller.get().getSupportFragmentManager().findFragmentById(R.id.main_contain_id);
        assertFalse(shown instanceof SetPrefsFragment);
    }

    @Test
    public void aboutOpensThePrivacyPolicyAndExitFinishes() {
        TvProgram app = Robolectric.buildActivity(TvProgram.class).setup().get();
        Feeds.drawer(app, R.id.menu_about);
        // The about item is expected to start a VIEW intent, not a fragment;
        // getNextStartedActivity takes that intent off the queue.
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertTrue(about.getDataString().endsWith("privacy_policy.html"));
        Feeds.drawer(app, R.id.menu_exit);
        assertTrue(app.isFinishing());
    }

    @Test
    public void theInterstitialLoadsEveryFourthResumeAndShowsOnTheNext() throws Exception {
        ActivityController<TvProgram> controller = Robolectric.buildActivity(TvProgram.class).setup();
        // mInterstitialAd is private, so reflection reads the instance the activity holds.
        Field field = TvProgram.class.getDeclaredField("mInterstitialAd");
        field.setAccessible(true);
        InterstitialAd ad = (InterstitialAd) field.get(controller.get());
        // setup() is resume 1, and the loop adds resumes 2 to 4, checking before each that nothing
        // is loaded. Only after resume 4 is the ad loaded, and resume 5 shows it, which clears the
        // loaded flag.
        for (int resume = 2; resume <= 4; resume++) {
            assertFalse(ad.isAdLoaded());
            controller.pause().resume();
        }
        assertTrue(ad.isAdLoaded());
        controller.pause().resume();
        assertFalse(ad.isAdLoaded());
    }

    @Test
    public void theWeeklySyncLoadsWithAProgressNotification() throws Exception {
        // The feed holds one channel and one show, and try-with-resources stops the server after
        // the checks.
        try (FeedServer feed = Feeds.serve(tmp.getRoot().toPath(), "channel Alpha | first.png", Feeds.show(-1, "Now"))) {
            ServiceController<LoaderService> controller = Robolectric.buildService(LoaderService.class).create();
            NotificationManager nm = controller.get().getSystemService(NotificationManager.class);
            controller.startCommand(0, 1);
            // Id 2 is the ongoing progress notice titled str_load. Once the service stops itself,
            // that notice is gone, one schedule row is stored, and id 0 carries the str_loaded
            // result.
            Notification progress = shadowOf(nm).getNotification(2);
            assertEquals(controller.get().getString(R.string.str_load), progress.extras.getString(Notification.EXTRA_TITLE));
            assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            Feeds.waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
            assertNull(shadowOf(nm).getNotification(2));
            assertEquals(1, Feeds.count(controller.get(), TvTables.ScheduleTable.SCHEDULES_CONTENT_URI));
            assertEquals(controller.get().getString(R.string.str_loaded),
                    shadowOf(nm).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        }
    }

    @Test
    public void aFailedSyncOnlyTakesTheProgressAway() throws Exception {
        // Closing the server at once makes the sync request fail. The test then expects no
        // notification left at all: no progress and no result.
        Feeds.serve(tmp.getRoot().toPath()).close();
        ServiceController<LoaderService> controller = Robolectric.buildService(LoaderService.class).create();
        NotificationManager nm = controller.get().getSystemService(NotificationManager.class);
        controller.startCommand(0, 1);
        Feeds.waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(0, shadowOf(nm).size());
    }
}
