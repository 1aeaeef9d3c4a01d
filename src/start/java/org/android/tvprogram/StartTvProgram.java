/*
 * Starts TvProgram under Robolectric with native graphics, with a FeedServer set as proxy serving
 * the week file and the logos folder. It waits for the first load, prints the date header and
 * every row of the main list, then saves a PNG of the whole window. Waiting means polling the main
 * looper against the wall clock, because Robolectric's main looper only runs posted work when it
 * is idled.
 */
package org.android.tvprogram;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import feedstub.FeedServer;

/**
 * The start: TvProgram under Robolectric, its host, fed by the feed stand-in with stubs/feedstub/week.txt.
 * Run with `mvn -B test -P '!steady-clock' -Dtest=StartTvProgram`; it prints the list's rows and saves target/tvprogram.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTvProgram {
    @Test
    public void start() throws Exception {
        // try-with-resources closes the server even when a later step throws.
        try (FeedServer feed = new FeedServer(Paths.get("stubs/feedstub/week.txt"), Paths.get("stubs/feedstub/logos"))) {
            feed.useAsProxy();
            TvProgram app = Robolectric.buildActivity(TvProgram.class).setup().get();
            MainListFragment list = (MainListFragment) app.getSupportFragmentManager().findFragmentById(R.id.main_contain_id);
            RecyclerView rows = app.findViewById(R.id.main_schedule_list);
            // A 30-second deadline; when it passes the loop just stops, and the printing below
            // runs on whatever the list holds by then.
            long end = System.currentTimeMillis() + 30000;
            // The empty list starts the first load; wait for it, then for the logos.
            while (System.currentTimeMillis() < end && (rows.getAdapter().getItemCount() == 0 || list.getSwipe().isRefreshing())) {
                // Runs everything posted to the main looper so far; results from other threads
                // reach the views only through such turns.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // A fixed extra second of looper turns (20 × 50 ms), with no condition to check, gives
            // results that arrive late time to reach the views.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            System.out.println("TvProgram: " + ((TextView) app.findViewById(R.id.calend_view)).getText());
            for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
                // A fresh holder of view type 0 is created and bound for each position instead of
                // reading laid-out children, so rows outside the visible area are printed too.
                RecyclerView.ViewHolder vh = rows.getAdapter().createViewHolder(rows, 0);
                rows.getAdapter().bindViewHolder(vh, i);
                System.out.println(((TextView) vh.itemView.findViewById(R.id.chan_text)).getText() + " | "
                        + ((TextView) vh.itemView.findViewById(R.id.curr_time)).getText() + " "
                        + ((TextView) vh.itemView.findViewById(R.id.chan_announce)).getText());
            }
            View screen = app.getWindow().getDecorView();
            // The bitmap takes the decor view's size; createBitmap throws if the window was never
            // laid out and that size is zero.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/tvprogram.png")) {
                // PNG is lossless, so the quality argument of 100 has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to target/tvprogram.png");
        }
    }
}
