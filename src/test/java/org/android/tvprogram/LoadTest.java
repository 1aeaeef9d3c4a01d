/*
 * Robolectric tests of loading the feed into the app's provider: a first load and a reload, plain
 * and deflate bodies, when channel observers are told, a second refresh during a load, and failed
 * loads keeping the stored rows. Feed lines are served through FeedServer; the bad-feed test
 * instead points the proxy port at its own HttpServer. Results are checked by counting the
 * provider's rows under the schedules URI and by reading the main list's views.
 */
package org.android.tvprogram;

import static org.junit.Assert.*;


import android.database.ContentObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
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

    @Test
    public void firstLoadFillsTheListAndAReloadReplacesIt() throws Exception {
        // Line and expected start are taken together, so a minute turning during the load cannot part them.
        String onAirA = Feeds.show(-30, "On air A");
        // Seconds since the epoch, multiplied by 1000 below to format the expected kk:mm time.
        long onAirAStart = Feeds.start(-30);
        // Alpha has three shows and Beta two, all five stored; each row shows the one now on air,
        // not "Old news" or the later ones.
        feed = Feeds.serve(tmp.getRoot().toPath(),
                "channel Alpha | first.png", Feeds.show(-90, "Old news"), onAirA, Feeds.show(60, "Later A"),
                "channel Beta | second.png", Feeds.show(-10, "On air B"), Feeds.show(30, "Later B"));
        TvProgram app = Feeds.startLoaded(2);
        assertEquals("Alpha", Feeds.rowText(app, 0, R.id.chan_text));
        assertEquals("On air A", Feeds.rowText(app, 0, R.id.chan_announce));
        // kk is Android's 01–24 hour field, so the expected time uses the same pattern.
        assertEquals(android.text.format.DateFormat.format("kk:mm", onAirAStart * 1000).toString(),
                Feeds.rowText(app, 0, R.id.curr_time));
        assertEquals("On air B", Feeds.rowText(app, 1, R.id.chan_announce));
        assertEquals(5, Feeds.count(app, TvTables.ScheduleTable.SCHEDULES_CONTENT_URI));

        Feeds.drawer(app, R.id.menu_refresh);
        Feeds.waitFor(() -> !Feeds.main(app).getSwipe().isRefreshing());
        // A reload replaces the rows rather than adding to them, so the count stays 5, not 10.
        assertEquals(5, Feeds.count(app, TvTables.ScheduleTable.SCHEDULES_CONTENT_URI));
        assertEquals(2, ((RecyclerView) app.findViewById(R.id.main_schedule_list)).getAdapter().getItemCount());
    }

    @Test
    public void plainAndDeflateFeedsLoadToo() throws Exception {
        feed = Feeds.serve(tmp.getRoot().toPath(), "channel Alpha | first.png", Feeds.show(-30, "On air"));
        // The first server runs with its encoding cleared; the second one below uses deflate.
        feed.encoding = null;
        TvProgram app = Feeds.startLoaded(1);
        // A new server with Beta's two shows replaces the first before the refresh.
        feed.close();
        feed = Feeds.serve(tmp.getRoot().toPath(), "channel Beta | second.png", Feeds.show(-30, "On air"), Feeds.show(30, "Later"));
        feed.encoding = "deflate";
        Feeds.drawer(app, R.id.menu_refresh);
        Feeds.waitFor(() -> !Feeds.main(app).getSwipe().isRefreshing());
        // The two rows are Beta's two shows; Alpha's one show does not remain.
        assertEquals(2, Feeds.count(app, TvTables.ScheduleTable.SCHEDULES_CONTENT_URI));
    }

    @Test
    public void theChannelListIsToldOnceAllShowsAreIn() throws Exception {
        feed = Feeds.serve(tmp.getRoot().toPath(), "channel Alpha | first.png", Feeds.show(-30, "On air A"),
                "channel Beta | second.png", Feeds.show(-10, "On air B"), Feeds.show(30, "Later B"));
        TvProgram app = Feeds.startLoaded(2);
        // Without a Handler the observer is called on the loading thread, at each notification.
        List<Integer> seen = new CopyOnWriteArrayList<>();
        // Registered only after the first load, so it sees just the reload's notifications; true
        // also covers URIs below the channels URI.
        app.getContentResolver().registerContentObserver(TvTables.ChannelTable.CHANNELS_CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // Counts the schedule rows at each notification.
                        seen.add(Feeds.count(app, TvTables.ScheduleTable.SCHEDULES_CONTENT_URI));
                    }
                });
        Feeds.drawer(app, R.id.menu_refresh);
        Feeds.waitFor(() -> !Feeds.main(app).getSwipe().isRefreshing());
        // The last notification must already see all three shows (1 for Alpha plus 2 for Beta).
        assertEquals(Integer.valueOf(3), seen.get(seen.size() - 1));
    }

    @Test
    public void refreshWhileLoadingSaysSo() throws Exception {
        feed = Feeds.serve(tmp.getRoot().toPath(), "channel Alpha | first.png", Feeds.show(-30, "On air"));
        TvProgram app = Feeds.startLoaded(1);
        List<String> snackbars = Feeds.snackbars(app);
        // The second refresh comes while the first is still running, so it must produce the
        // str_is_loading snackbar.
        Feeds.drawer(app, R.id.menu_refresh);
        Feeds.drawer(app, R.id.menu_refresh);
        Feeds.waitFor(() -> snackbars.contains(app.getString(R.string.str_is_loading)));
    }

    @Test
    public void aBadFeedKeepsWhatTheProviderHad() throws Exception {
        feed = Feeds.serve(tmp.getRoot().toPath(), "channel Alpha | first.png", Feeds.show(-30, "On air"));
        TvProgram app = Feeds.startLoaded(1);
        feed.close();
        // feed is nulled so stop() does not close the server a second time.
        feed = null;
        ByteArrayOutputStream notXml = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(notXml)) {
            out.write("no xml".getBytes());
        }
        // The feed down, then a body said to be gzip that is not, then one that is not XML.
        for (byte[] body : new byte[][]{null, "<week></week>".getBytes(), notXml.toByteArray()}) {
            // Port 0 lets the system pick a free port on the loopback address.
            HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            bad.createContext("/", ex -> {
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            bad.start();
            // For the null body the server is stopped before the refresh, so the connection fails
            // and the handler never runs.
            if (body == null)
                bad.stop(0);
            // Setting the proxy port sends the app's next request to this server.
            System.setProperty("http.proxyPort", Integer.toString(bad.getAddress().getPort()));
            Feeds.drawer(app, R.id.menu_refresh);
            // The refresh flag is checked straight after the tap, before the looper is idled.
            assertTrue(Feeds.main(app).getSwipe().isRefreshing());
            Feeds.waitFor(() -> !Feeds.main(app).getSwipe().isRefreshing());
            bad.stop(0);
            // Each failed load must leave the single stored show in place.
            assertEquals(1, Feeds.count(app, TvTables.ScheduleTable.SCHEDULES_CONTENT_URI));
        }
    }
}
