/*
 * Robolectric tests of the alarm features: the notification an alarm broadcast posts, the
 * alarm-list dialog and its empty case, cancelling every alarm, keeping alarms in events.sav
 * across restarts, and the home-screen widget's rows. Each test writes its own feed lines into a
 * temporary folder, serves them through FeedServer and drives the app with the Feeds helpers.
 * Three of the five tests set their alarm through startWithAlarm. After each test the server is
 * closed and Commons' event list is set to null, so no alarm carries into the next test.
 */
package org.android.tvprogram;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import feedstub.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    /**
     * JUnit creates this folder for each test and deletes it afterwards; Feeds.serve writes
     * feed.txt into it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FeedServer feed;
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        // feed is still null when a test fails before serving.
        if (feed != null)
            feed.close();
        // Nulling the shared event list makes the next test read it afresh instead of seeing this
        // test's alarms.
        Commons.setEventList(null);
    }

    /** TvProgram with an alarm set for "Late" (today 23:59) the way the day list sets it. */
    private TvProgram startWithAlarm() throws Exception {
        // Alpha gets a show that began a minute ago and "Late" at 23:59 today; Beta gets one show,
        // so two channel rows load.
        feed = Feeds.serve(tmp.getRoot().toPath(), "channel Alpha | first.png", Feeds.show(-1, "Now"),
                Feeds.at(0, 23, 59, "Late"), "channel Beta | second.png", Feeds.show(-1, "Beta now"));
        TvProgram app = Feeds.startLoaded(2);
        // Index 1 of Alpha's day list is "Late" (index 0 is "Now"), and dialog item 1 is the one
        // that sets an alarm.
        Feeds.choose(app, 1, 1);
        return app;
    }

    /** The texts stand at 4.5:1 at least on the row's own background, else on what is behind it. */
    private static void assertReadable(View row, int behind, int... ids) {
        // A plain colour background on the row wins; any other kind of background leaves the
        // caller's colour in use.
        if (row.getBackground() instanceof ColorDrawable)
            behind = ((ColorDrawable) row.getBackground()).getColor();
        for (int id : ids)
            assertTrue(ColorUtils.calculateContrast(((TextView) row.findViewById(id)).getCurrentTextColor(), behind) >= 4.5);
    }

    @Test
    public void theAlarmPostsANotificationThatOpensTheApp() throws Exception {
        TvProgram app = startWithAlarm();
        // The intent saved in the next scheduled alarm's PendingIntent is the one the system would
        // deliver when the alarm fires.
        Intent alarm = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // An intent with none of the alarm's extras must post nothing, which the next line
        // asserts.
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        new AlarmReceiver().onReceive(context, alarm);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(TvProgram.CHANNEL_ID, n.getChannelId());
        // Title and text come from the extras put on the alarm intent: the start time as HH:mm and
        // the show's name.
        assertEquals("23:59", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Late", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens TvProgram.
        assertEquals(TvProgram.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theAlarmListShowsEachAlarmAndSaysWhenThereIsNone() throws Exception {
        TvProgram app = startWithAlarm();
        Feeds.drawer(app, R.id.menu_alarm_list);
        // The drawer action shows an AppCompat dialog, the latest one Robolectric recorded.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.str_going),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ListView rows = ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        // One alarm was set, so the list has exactly one row.
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Late", ((TextView) row.findViewById(R.id.item_desc_text)).getText().toString());
        assertEquals(Feeds.main(app).colorGreen, ((TextView) row.findViewById(R.id.item_time_text)).getCurrentTextColor());
        TypedValue back = new TypedValue();
        // The theme's background colour is the fallback that assertReadable uses when the row has
        // no plain colour background.
        dialog.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, back, true);
        assertReadable(row, back.data, R.id.item_time_text, R.id.item_desc_text);
        // The channel logo arrives asynchronously; waitFor keeps idling the main looper until the
        // image view has a drawable.
        Feeds.waitFor(() -> ((ImageView) row.findViewById(R.id.item_chan_logo)).getDrawable() != null);

        // The listener must be attached before the action whose snackbar it should catch.
        List<String> snackbars = Feeds.snackbars(app);
        // Emptying the list directly makes the second open find no alarms, so the app shows the
        // str_alarm_no snackbar instead of a dialog.
        Commons.getEventList().clear();
        Feeds.drawer(app, R.id.menu_alarm_list);
        Feeds.waitFor(() -> snackbars.contains(app.getString(R.string.str_alarm_no)));
    }

    @Test
    public void cancelAllCancelsEveryAlarm() throws Exception {
        TvProgram app = startWithAlarm();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Counting first rather than expecting zero afterwards tolerates other scheduled alarms;
        // only the one for "Late" should go, so the count drops by one.
        int set = alarms.getScheduledAlarms().size();
        List<String> snackbars = Feeds.snackbars(app);
        Feeds.drawer(app, R.id.menu_cancel_all);
        assertEquals(set - 1, alarms.getScheduledAlarms().size());
        assertTrue(Commons.getEventList().isEmpty());
        // reduce((a, b) -> b) picks the last INTENT_CHANGE_ALARM broadcast, since setting the
        // alarm sent an earlier one; this last one must carry alarmSet false.
        assertEquals(Boolean.FALSE, shadowOf(app.getApplication()).getBroadcastIntents().stream()
                .filter(i -> TvProgram.INTENT_CHANGE_ALARM.equals(i.getAction()))
                .reduce((a, b) -> b).get().getExtras().get("alarmSet"));
        Feeds.waitFor(() -> snackbars.contains(app.getString(R.string.str_alarm_set_off)));
        // A second cancel finds the list already empty and answers with str_alarm_no.
        Feeds.drawer(app, R.id.menu_cancel_all);
        Feeds.waitFor(() -> snackbars.contains(app.getString(R.string.str_alarm_no)));
    }

    @Test
    public void alarmsAreKeptAcrossRestartsAndABrokenFileGivesNone() throws Exception {
        feed = Feeds.serve(tmp.getRoot().toPath(), "channel Alpha | first.png", Feeds.show(-1, "Now"));
        ActivityController<TvProgram> first = Robolectric.buildActivity(TvProgram.class).setup();
        // The event is put straight into the list; pausing the activity is expected to write it to
        // storage.
        Commons.getEventList().put(7, new ScheduleTable.ScheduleItem("http://logo", 1000L, "Kept"));
        first.pause();
        // With the list nulled, the second activity's setup has to read it back from storage, and
        // key 7 must come back with its name.
        Commons.setEventList(null);
        Robolectric.buildActivity(TvProgram.class).setup();
        assertEquals("Kept", Commons.getEventList().get(7).getName());

        // Non-serialised bytes in events.sav: deSerialize must give an empty map, and the same
        // when the file is deleted below.
        try (FileOutputStream out = context.openFileOutput("events.sav", Context.MODE_PRIVATE)) {
            out.write("broken".getBytes());
        }
        Commons.setEventList(null);
        assertTrue(Commons.deSerialize(context).isEmpty());
        context.deleteFile("events.sav");
        Commons.setEventList(null);
        assertTrue(Commons.deSerialize(context).isEmpty());
    }

    @Test
    public void theWidgetListsTheAlarmsWithTheirLogosOrTheTvIcon() throws Exception {
        // The widget test starts no activity, so one channel is enough and nothing waits for a
        // load.
        feed = Feeds.serve(tmp.getRoot().toPath(), "channel Alpha | first.png");
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        // Robolectric inflates R.layout.widget for the new widget id; the host view must hold the
        // schedule list.
        int id = shadowOf(awm).createWidget(CurrentBroadcastlWidget.class, R.layout.widget);
        assertNotNull(shadowOf(awm).getViewFor(id).findViewById(R.id.widget_schedule));

        // "Logo" started a minute ago and "No logo" starts two hours later (7,200,000 ms);
        // first.png is among the served logos, none.png is not.
        long past = System.currentTimeMillis() - 60000;
        // deSerialize returns the list Commons then keeps, so the next line adds to the same map.
        Commons.deSerialize(context).put(1, new ScheduleTable.ScheduleItem(FeedServer.HOST + "/logo/first.png", past, "Logo"));
        Commons.getEventList().put(2, new ScheduleTable.ScheduleItem(FeedServer.HOST + "/logo/none.png", past + 7200000, "No logo"));
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.setupService(CustomWidgetService.class).onGetViewFactory(new Intent());
        assertEquals(2, factory.getCount());
        for (int i = 0; i < 2; i++) {
            int position = i;
            // getViewAt runs on a pool thread so that this thread can keep idling the main looper
            // through waitFor while it works.
            CompletableFuture<RemoteViews> rv = CompletableFuture.supplyAsync(() -> factory.getViewAt(position));
            Feeds.waitFor(rv::isDone);
            View row = rv.get().apply(context, new FrameLayout(context));
            String name = ((TextView) row.findViewById(R.id.item_desc_text)).getText().toString();
            int color = ((TextView) row.findViewById(R.id.item_time_text)).getCurrentTextColor();
            int logo = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.item_chan_logo)).getDrawable()).getBitmap().getWidth();
            // The started show's time is red and the coming one green; a logo that loads is 32
            // pixels wide, while the missing one falls back to an icon 48 pixels wide.
            assertEquals(name.equals("Logo") ? Color.RED : Color.GREEN, color);
            assertEquals(name.equals("Logo") ? 32 : 48, logo);
            // The widget host view's colour is what lies behind rows that have no plain colour
            // background of their own.
            assertReadable(row, ((ColorDrawable) shadowOf(awm).getViewFor(id).getBackground()).getColor(), R.id.item_time_text, R.id.item_desc_text);
        }
    }
}
