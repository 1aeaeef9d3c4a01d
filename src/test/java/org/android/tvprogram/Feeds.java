package org.android.tvprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import feedstub.FeedServer;

/** Test helpers: the feed stand-in serving given lines, show lines relative to now, waiting on the app. */
final class Feeds {
    private Feeds() {
    }

    static FeedServer serve(Path dir, String... lines) throws IOException {
        Path data = Files.write(dir.resolve("feed.txt"), Arrays.asList(lines));
        FeedServer server = new FeedServer(data, Paths.get("stubs/feedstub/logos"));
        server.useAsProxy();
        return server;
    }

    /** A data-file show line starting the given minutes from now (whole minutes). */
    static String show(int minutes, String title) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutes);
        return line(at, title);
    }

    /** A data-file show line starting at hour:minute of the day the given days from today. */
    static String at(int days, int hour, int minute, String title) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, days);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        return line(at, title);
    }

    private static String line(Calendar at, String title) {
        LocalDate day = LocalDate.of(at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1, at.get(Calendar.DAY_OF_MONTH));
        Calendar now = Calendar.getInstance();
        LocalDate weekStart = LocalDate.now().minusDays((now.get(Calendar.DAY_OF_WEEK) - now.getFirstDayOfWeek() + 7) % 7);
        return String.format("%d %02d:%02d %s", ChronoUnit.DAYS.between(weekStart, day) + 1,
                at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), title);
    }

    /** Unix seconds of a show line's start, as the stand-in serves it. */
    static long start(int minutes) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutes);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at.getTimeInMillis() / 1000;
    }

    /** The texts of the snackbars that the activity shows from now on. */
    static List<String> snackbars(Activity activity) {
        List<String> texts = new ArrayList<>();
        ViewGroup.OnHierarchyChangeListener listener = new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                TextView text = child.findViewById(com.google.android.material.R.id.snackbar_text);
                if (text != null)
                    texts.add(text.getText().toString());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        };
        for (int id : new int[]{R.id.root_coord_id, android.R.id.content})
            if (activity.findViewById(id) != null)
                ((ViewGroup) activity.findViewById(id)).setOnHierarchyChangeListener(listener);
        return texts;
    }

    static void drawer(TvProgram app, int item) {
        ((NavigationView) app.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(item, 0);
    }

    /** The number of rows the app's provider has under the URI. */
    static int count(Context context, Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    static MainListFragment main(TvProgram app) {
        return (MainListFragment) app.getSupportFragmentManager().findFragmentById(R.id.main_contain_id);
    }

    /** TvProgram started, with its first load done and the given number of rows laid out. */
    static TvProgram startLoaded(int rows) {
        TvProgram app = Robolectric.buildActivity(TvProgram.class).setup().get();
        RecyclerView list = app.findViewById(R.id.main_schedule_list);
        waitFor(() -> list.getAdapter().getItemCount() == rows && !main(app).getSwipe().isRefreshing());
        layout(list);
        return app;
    }

    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 4000);
    }

    /** The text of a view in a row of the main list. */
    static String rowText(TvProgram app, int row, int id) {
        RecyclerView list = app.findViewById(R.id.main_schedule_list);
        layout(list);
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    /** Taps a row of the main list and gives the names and time colours of its opened day list. */
    static List<String> expand(TvProgram app, int row) {
        RecyclerView list = app.findViewById(R.id.main_schedule_list);
        View item = list.findViewHolderForAdapterPosition(row).itemView;
        item.performClick();
        ListView child = item.findViewById(R.id.child_layout);
        List<String> shows = new ArrayList<>();
        if (child.getVisibility() == View.VISIBLE)
            for (int i = 0; i < child.getAdapter().getCount(); i++) {
                View v = child.getAdapter().getView(i, null, child);
                shows.add(((TextView) v.findViewById(R.id.desc_text)).getText() + " "
                        + (((TextView) v.findViewById(R.id.time_text)).getCurrentTextColor() == Color.RED ? "red" : "green"));
            }
        return shows;
    }

    /** Opens Alpha's day, taps its show at index and picks item of the ChooseDialog. */
    static void choose(TvProgram app, int show, int item) {
        RecyclerView list = app.findViewById(R.id.main_schedule_list);
        ListView child = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.child_layout);
        if (child.getVisibility() != View.VISIBLE)
            expand(app, 0);
        child.performItemClick(null, show, 0);
        Feeds.waitFor(() -> app.getSupportFragmentManager().findFragmentByTag("DIALOG") != null);
        ChooseDialog dialog = (ChooseDialog) app.getSupportFragmentManager().findFragmentByTag("DIALOG");
        ListView items = dialog.getDialog().findViewById(R.id.dialog_list);
        assertEquals(((TextView) child.getAdapter().getView(show, null, child).findViewById(R.id.desc_text)).getText().toString(),
                ((TextView) dialog.getDialog().findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(app.getResources().getStringArray(R.array.chooser_array).length, items.getAdapter().getCount());
        items.performItemClick(null, item, 0);
        Feeds.waitFor(() -> app.getSupportFragmentManager().findFragmentByTag("DIALOG") == null);
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
