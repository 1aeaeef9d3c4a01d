/*
 * Starts TvProgram once under Robolectric and checks what setup leaves in place: the toolbar, a
 * drawer menu of 7 items, and a banner whose first child shows "Ad". It also expects the main list
 * in the container, a weekly alarm that starts LoaderService, and the app's notification channel.
 */
package org.android.tvprogram;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.view.Menu;
import android.widget.LinearLayout;


import com.facebook.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheMainScreen() {
        TvProgram app = Robolectric.buildActivity(TvProgram.class).setup().get();
        assertNotNull(app.findViewById(R.id.toolbar));
        Menu menu = ((NavigationView) app.findViewById(R.id.left_drawer)).getMenu();
        assertEquals(7, menu.size());
        LinearLayout banner = app.findViewById(R.id.banner_container);
        // The "Ad" text appears only after loadAd, so this shows the banner was loaded and not
        // just added.
        assertEquals("Ad", ((AdView) banner.getChildAt(0)).getText().toString());
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.main_contain_id) instanceof MainListFragment);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm must target LoaderService through its PendingIntent and repeat
        // every 7 days.
        ShadowAlarmManager.ScheduledAlarm weekly = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(LoaderService.class.getName(), shadowOf(weekly.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(AlarmManager.INTERVAL_DAY * 7, weekly.interval);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(TvProgram.CHANNEL_ID));
    }
}
