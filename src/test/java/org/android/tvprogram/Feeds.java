package org.android.tvprogram;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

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
        Calendar week = Calendar.getInstance();
        week.set(Calendar.DAY_OF_WEEK, week.getFirstDayOfWeek());
        week.set(Calendar.HOUR_OF_DAY, 0);
        week.set(Calendar.MINUTE, 0);
        long day = 1;
        while (week.before(at) && !sameDay(week, at)) {
            week.add(Calendar.DAY_OF_MONTH, 1);
            day++;
        }
        while (!sameDay(week, at)) {
            week.add(Calendar.DAY_OF_MONTH, -1);
            day--;
        }
        return String.format("%d %02d:%02d %s", day, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), title);
    }

    /** Unix seconds of a show line's start, as the stand-in serves it. */
    static long start(int minutes) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutes);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at.getTimeInMillis() / 1000;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** Whether a view of the activity's window shows the text, a snackbar's among them. */
    static boolean shows(Activity activity, CharSequence text) {
        return shows(activity.getWindow().getDecorView(), text.toString());
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
