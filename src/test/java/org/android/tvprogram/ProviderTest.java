/*
 * Exercises the app's content provider through the ContentResolver under Robolectric. Two helpers
 * insert channel rows and schedule rows with times in Unix seconds. The tests then check several
 * things: a channel query joined with its show that is on air, the per-channel schedule in time
 * order, deleting channels together with their shows, and URIs or operations the provider refuses.
 */
package org.android.tvprogram;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Inserts one schedule row for the given channel id and ignores the returned URI, so a failed
     * insert only shows up in later assertions.
     */
    private void show(long channel, String name, long time) {
        ContentValues v = new ContentValues();
        v.put("channel_id", channel);
        v.put("name", name);
        v.put("time", time);
        cr.insert(TvTables.ScheduleTable.SCHEDULES_CONTENT_URI, v);
    }

    /**
     * Returns the new channel's row id, parsed from the URI that insert gives back; that id feeds
     * show() and the channel_id selection.
     */
    private long channel(String name) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("image", "http://logo/" + name);
        return ContentUris.parseId(cr.insert(TvTables.ChannelTable.CHANNELS_CONTENT_URI, v));
    }

    @Test
    public void channelQueryGivesTheLatestStartedShowAndScheduleQueryTheDayInOrder() {
        // Seconds, not milliseconds, because the schedule times below are compared against this
        // value.
        long now = System.currentTimeMillis() / 1000;
        long a = channel("A"), b = channel("B");
        show(a, "later", now + 3600);
        show(a, "on air", now - 60);
        show(a, "earlier", now - 7200);
        show(b, "only later", now + 60);
        // Selecting time <= now leaves A's "on air" (now-60) and "earlier" (now-7200) and drops B,
        // whose only show starts at now+60. The test expects one row per channel carrying the
        // latest started show, so the count is 1 and the show is "on air".
        try (Cursor c = cr.query(TvTables.ChannelTable.CHANNELS_CONTENT_URI,
                new String[]{"_id", "name", "image", "sch_name", "sch_time"}, "schedules.time <= ?",
                new String[]{Long.toString(now)}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("A", c.getString(1));
            assertEquals("on air", c.getString(3));
            assertEquals(now - 60, c.getLong(4));
        }
        // No sort order is passed, so the provider's default order is tested: rows inserted as
        // later, on air, earlier must come back from now-7200 up to now+3600.
        try (Cursor c = cr.query(TvTables.ScheduleTable.SCHEDULES_CONTENT_URI, new String[]{"_id", "name", "time"},
                "CHANNEL_ID=?", new String[]{Long.toString(a)}, null)) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals("earlier", c.getString(1));
            c.moveToLast();
            assertEquals("later", c.getString(1));
        }
    }

    @Test
    public void deletingChannelsTakesTheirShows() {
        show(channel("A"), "show", 1);
        // A null selection deletes every channel; the count of 1 covers channels only, and the
        // schedule query must then find no rows.
        assertEquals(1, cr.delete(TvTables.ChannelTable.CHANNELS_CONTENT_URI, null, null));
        try (Cursor c = cr.query(TvTables.ScheduleTable.SCHEDULES_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void unknownUrisAreRefused() {
        Uri other = Uri.parse("content://" + TvTables.AUTHORITY + "/other");
        assertThrows(IllegalArgumentException.class, () -> cr.query(other, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> cr.insert(other, new ContentValues()));
        // Schedules accept query and insert but not delete, so delete is refused there just like
        // the unknown path.
        assertThrows(IllegalArgumentException.class, () -> cr.delete(TvTables.ScheduleTable.SCHEDULES_CONTENT_URI, null, null));
    }
}
