package org.android.tvprogram;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.List;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import feedstub.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class LoadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FeedServer feed;

    @After
    public void stop() {
        if (feed != null)
            feed.close();
    }

    private static int count(TvProgram app, android.net.Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void firstLoadFillsTheListAndAReloadReplacesIt() throws Exception {
        feed = Feeds.serve(tmp.getRoot().toPath(),
                "channel Alpha | first.png", Feeds.show(-90, "Old news"), Feeds.show(-30, "On air A"), Feeds.show(60, "Later A"),
                "channel Beta | second.png", Feeds.show(-10, "On air B"), Feeds.show(30, "Later B"));
        TvProgram app = Robolectric.buildActivity(TvProgram.class).setup().get();
        RecyclerView list = app.findViewById(R.id.main_schedule_list);
        Feeds.waitFor(() -> list.getAdapter().getItemCount() == 2 && !((MainListFragment) app.getSupportFragmentManager()
                .findFragmentById(R.id.main_contain_id)).getSwipe().isRefreshing());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("Alpha", ((TextView) row.itemView.findViewById(R.id.chan_text)).getText().toString());
        assertEquals("On air A", ((TextView) row.itemView.findViewById(R.id.chan_announce)).getText().toString());
        assertEquals(android.text.format.DateFormat.format("kk:mm", Feeds.start(-30) * 1000).toString(),
                ((TextView) row.itemView.findViewById(R.id.curr_time)).getText().toString());
        row = list.findViewHolderForAdapterPosition(1);
        assertEquals("On air B", ((TextView) row.itemView.findViewById(R.id.chan_announce)).getText().toString());
        assertEquals(5, count(app, TvTables.ScheduleTable.SCHEDULES_CONTENT_URI));

        ((NavigationView) app.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.menu_refresh, 0);
        Feeds.waitFor(() -> !((MainListFragment) app.getSupportFragmentManager()
                .findFragmentById(R.id.main_contain_id)).getSwipe().isRefreshing());
        assertEquals(5, count(app, TvTables.ScheduleTable.SCHEDULES_CONTENT_URI));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    private static MainListFragment list(TvProgram app) {
        return (MainListFragment) app.getSupportFragmentManager().findFragmentById(R.id.main_contain_id);
    }

    @Test
    public void refreshWhileLoadingSaysSo() throws Exception {
        feed = Feeds.serve(tmp.getRoot().toPath(), "channel Alpha | first.png", Feeds.show(-30, "On air"));
        TvProgram app = Robolectric.buildActivity(TvProgram.class).setup().get();
        Feeds.waitFor(() -> list(app).getSwipe() != null && count(app, TvTables.ScheduleTable.SCHEDULES_CONTENT_URI) == 1
                && !list(app).getSwipe().isRefreshing());
        List<String> snackbars = Feeds.snackbars(app);
        ((NavigationView) app.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.menu_refresh, 0);
        ((NavigationView) app.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.menu_refresh, 0);
        Feeds.waitFor(() -> snackbars.contains(app.getString(R.string.str_is_loading)));
    }

    @Test
    public void aBadFeedKeepsWhatTheProviderHad() throws Exception {
        feed = Feeds.serve(tmp.getRoot().toPath(), "channel Alpha | first.png", Feeds.show(-30, "On air"));
        TvProgram app = Robolectric.buildActivity(TvProgram.class).setup().get();
        Feeds.waitFor(() -> count(app, TvTables.ScheduleTable.SCHEDULES_CONTENT_URI) == 1 && !list(app).getSwipe().isRefreshing());
        feed.close();
        feed = null;
        ByteArrayOutputStream notXml = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(notXml)) {
            out.write("no xml".getBytes());
        }
        // The feed down, then a body that is not gzip, then one that is not XML.
        for (byte[] body : new byte[][]{null, "<week></week>".getBytes(), notXml.toByteArray()}) {
            HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            bad.createContext("/", ex -> {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            bad.start();
            if (body == null)
                bad.stop(0);
            System.setProperty("http.proxyPort", Integer.toString(bad.getAddress().getPort()));
            ((NavigationView) app.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.menu_refresh, 0);
            assertTrue(list(app).getSwipe().isRefreshing());
            Feeds.waitFor(() -> !list(app).getSwipe().isRefreshing());
            bad.stop(0);
            assertEquals(1, count(app, TvTables.ScheduleTable.SCHEDULES_CONTENT_URI));
        }
    }
}
