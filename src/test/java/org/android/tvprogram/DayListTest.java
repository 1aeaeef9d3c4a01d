/*
 * Robolectric tests of the main list's day handling: moving the shown day back, forward and to
 * today, opening a channel row on that day's shows, the list_mode and shift_mode preferences,
 * setting or refusing an alarm, the web search chosen by internet_mode, and the bottom sheet
 * opened by the floating button. Show lines are built relative to the current time with Feeds.show
 * and Feeds.at. Every test waits for two channel rows, so each line set names two channels.
 * Preferences are committed before the tap that reads them.
 */
package org.android.tvprogram;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import feedstub.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class DayListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FeedServer feed;

    @After
    public void stop() {
        // Every test serves its feed through start, so feed is set by the time this runs.
        feed.close();
        Commons.setEventList(null);
    }

    private TvProgram start(String... lines) throws Exception {
        feed = Feeds.serve(tmp.getRoot().toPath(), lines);
        // Waits for exactly two channel rows and the end of the first load before any tap.
        return Feeds.startLoaded(2);
    }

    /** Alpha has a show at today's start, one that started a minute ago, one late today and one at 1 a.m. tomorrow. */
    private TvProgram startToday() throws Exception {
        // "Early" is today at 00:00, "Late" today at 23:59, "Night" tomorrow at 01:00 and "Beta
        // later" two days ahead.
        return start("channel Alpha | first.png", Feeds.at(0, 0, 0, "Early"), Feeds.show(-1, "Just started"),
                Feeds.at(0, 23, 59, "Late"), Feeds.at(1, 1, 0, "Night"),
                "channel Beta | second.png", Feeds.show(-1, "Beta now"), Feeds.at(2, 12, 0, "Beta later"));
    }

    private static void setPref(String key, Object value) {
        // The application's default preferences, the ones the keys below are written to.
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean)
            e.putBoolean(key, (Boolean) value);
        else
            e.putString(key, (String) value);
        // commit writes synchronously, so the value holds before the following step runs.
        e.commit();
    }

    @Test
    public void backForwardAndCenterMoveTheShownDay() throws Exception {
        // Ten lines: Alpha's header, one show at midnight for each week day 1 to 7, then Beta's
        // header and one show.
        String[] lines = new String[10];
        lines[0] = "channel Alpha | first.png";
        for (int d = 1; d <= 7; d++)
            lines[d] = d + " 00:00 Day " + d;
        lines[8] = "channel Beta | second.png";
        lines[9] = "1 00:00 Beta";
        TvProgram app = start(lines);
        Calendar now = Calendar.getInstance();
        // Week-day number counted from the locale's first day: a Wednesday gives (4 − 1 + 7) % 7 +
        // 1 = 4 with Sunday first, and (4 − 2 + 7) % 7 + 1 = 3 with Monday first.
        int today = (now.get(Calendar.DAY_OF_WEEK) - now.getFirstDayOfWeek() + 7) % 7 + 1;
        assertEquals("Day " + today, Feeds.rowText(app, 0, R.id.chan_announce));

        app.findViewById(R.id.back).performClick();
        // Stepping back from day 1 wraps to day 7 of the served week.
        int back = today == 1 ? 7 : today - 1;
        Feeds.waitFor(() -> Feeds.rowText(app, 0, R.id.chan_announce).equals("Day " + back));
        Calendar shown = (Calendar) now.clone();
        // The header must show the calendar date of the day shown: with today = 1 and back = 7,
        // that is six days ahead.
        shown.add(Calendar.DAY_OF_MONTH, back - today);
        assertTrue(((TextView) app.findViewById(R.id.calend_view)).getText().toString()
                .contains(android.text.format.DateFormat.format("dd MMMM yyyy", shown)));

        // Center first returns to today, so forward then lands one day after today, wrapping 7 to
        // 1.
        app.findViewById(R.id.center).performClick();
        app.findViewById(R.id.forward).performClick();
        int forward = today == 7 ? 1 : today + 1;
        Feeds.waitFor(() -> Feeds.rowText(app, 0, R.id.chan_announce).equals("Day " + forward));
        app.findViewById(R.id.center).performClick();
        Feeds.waitFor(() -> Feeds.rowText(app, 0, R.id.chan_announce).equals("Day " + today));
    }

    @Test
    public void aRowOpensOnTheDaysShowsAndASecondTapClosesIt() throws Exception {
        TvProgram app = startToday();
        // Today hides what started over two hours ago (here "Early", from midnight on).
        assertEquals(List.of("Just started red", "Late green"), Feeds.expand(app, 0));
        // A second tap closes the row, and expand reads nothing from a hidden day list.
        assertEquals(List.of(), Feeds.expand(app, 0));
        // The day list sits inside the channel row, so it is found below the main list.
        ListView child = app.findViewById(R.id.main_schedule_list).findViewById(R.id.child_layout);
        assertEquals(View.GONE, child.getVisibility());
    }

    @Test
    public void listModeShowsTheWholeDayAndShiftModeTakesTheNightToTheDayBefore() throws Exception {
        // In list mode the whole day shows, "Early" included; shows already begun are red and
        // those to come green.
        setPref("list_mode", true);
        TvProgram app = startToday();
        assertEquals(List.of("Early red", "Just started red", "Late green"), Feeds.expand(app, 0));
        // Closes the row again so the next expand opens it.
        Feeds.expand(app, 0);
        setPref("shift_mode", true);
        // With shift_mode, "Early" at 00:00 moves to the day before and "Night" at 01:00 tomorrow
        // counts as today.
        assertEquals(List.of("Just started red", "Late green", "Night green"), Feeds.expand(app, 0));
    }

    @Test
    public void aChannelWithNoShowsThatDayStaysShut() throws Exception {
        // Beta's only show is yesterday, so tapping Beta's row (index 1) opens nothing.
        TvProgram app = start("channel Alpha | first.png", Feeds.show(-1, "Now"),
                "channel Beta | second.png", Feeds.at(-1, 12, 0, "Yesterday"));
        assertEquals(List.of(), Feeds.expand(app, 1));
    }

    @Test
    public void anAlarmIsSetForAShowToComeAndRefusedForOneThatStarted() throws Exception {
        TvProgram app = startToday();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        // The count before the refused attempt must stay the same after it.
        int before = alarms.getScheduledAlarms().size();
        List<String> snackbars = Feeds.snackbars(app);
        // Index 0 is "Just started", which is already on air, so the app answers cannot_set.
        Feeds.choose(app, 0, 1);
        Feeds.waitFor(() -> snackbars.contains(app.getString(R.string.cannot_set)));
        assertEquals(before, alarms.getScheduledAlarms().size());

        // Index 1 is "Late" at 23:59, which is still to come.
        Feeds.choose(app, 1, 1);
        Feeds.waitFor(() -> snackbars.contains(app.getString(R.string.str_alarm_set)));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("Late", fired.getStringExtra(TvProgram.CH_NAME));
        assertEquals("23:59", fired.getStringExtra(TvProgram.TIME_STAMP));
        // The intent's SCHED_ID must be the key of the only stored event, and the trigger time its
        // timestamp in milliseconds.
        assertEquals(fired.getIntExtra(TvProgram.SCHED_ID, -1), Commons.getEventList().keySet().iterator().next().intValue());
        assertEquals(alarm.triggerAtTime, Commons.getEventList().values().iterator().next().getTimeStamp());
        // The first INTENT_CHANGE_ALARM broadcast must report alarmSet true.
        assertEquals(Boolean.TRUE, shadowOf(app.getApplication()).getBroadcastIntents().stream()
                .filter(i -> TvProgram.INTENT_CHANGE_ALARM.equals(i.getAction())).findFirst().get().getExtras().get("alarmSet"));
    }

    @Test
    public void theWebSearchFollowsTheInternetMode() throws Exception {
        TvProgram app = startToday();
        // Under the default internet mode, item 0 starts no activity.
        Feeds.choose(app, 1, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Mode "1" starts a web search for the show's name; mode "2" opens a URL ending in
        // text=Late.
        setPref("internet_mode", "1");
        Feeds.choose(app, 1, 0);
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("Late", search.getStringExtra("query"));
        setPref("internet_mode", "2");
        Feeds.choose(app, 1, 0);
        Intent browse = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertTrue(browse.getDataString().endsWith("text=Late"));
    }

    @Test
    public void theFabOpensTheSheetAndTheListMakesRoomForIt() throws Exception {
        TvProgram app = startToday();
        View sheet = app.findViewById(R.id.bottom_sheet);
        View fab = app.findViewById(R.id.fab);
        // The swipe container's parent is the view whose bottom margin follows the sheet.
        View animated = (View) app.findViewById(R.id.swipeContainer).getParent();
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
        // Hiding the sheet first gives the floating button a known starting state.
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        Feeds.waitFor(() -> behavior.getState() == BottomSheetBehavior.STATE_HIDDEN);
        fab.performClick();
        Feeds.waitFor(() -> behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED);
        // Collapsed, the margin equals the peek height; expanded, it equals the sheet's height and
        // the button is gone.
        Feeds.waitFor(() -> ((CoordinatorLayout.LayoutParams) animated.getLayoutParams()).bottomMargin == behavior.getPeekHeight());
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        Feeds.waitFor(() -> behavior.getState() == BottomSheetBehavior.STATE_EXPANDED);
        assertEquals(View.GONE, fab.getVisibility());
        Feeds.waitFor(() -> ((CoordinatorLayout.LayoutParams) animated.getLayoutParams()).bottomMargin == sheet.getHeight());
    }
}
