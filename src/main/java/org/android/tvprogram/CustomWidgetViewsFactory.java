package org.android.tvprogram;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Supplies widget rows from the saved schedule, each with a channel logo, a start time and a name.
 */
public class CustomWidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private ArrayList<ScheduleTable.ScheduleItem> items;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Map<Integer, Bitmap> bitmaps = Collections.synchronizedMap(
            new HashMap<Integer, Bitmap>());

    private final Context ctx;

    public CustomWidgetViewsFactory(Context ctx, Intent intent) {
        this.ctx = ctx;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        ScheduleTable scheduleTable = Commons.deSerialize(ctx);
        // getCount rebuilds this snapshot on every call. Positions in getViewAt index the snapshot
        // from the last count, in ScheduleTable.values() order.
        items = new ArrayList<>(scheduleTable.values());
        return items.size();
    }

    @Override
    public RemoteViews getViewAt(final int position) {
        // Position will always range from 0 to getCount() - 1.

        // Construct a remote views item based on the app widget item XML file,
        // and set the text based on the position.
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.scheditem);

        String channelImage = items.get(position).getChannelImage();
        // Clearing the slot first makes the wait below stop only for this call's load, not a logo
        // left from an earlier call.
        bitmaps.put(position, null);

        // The callback runs on the main looper while this method waits on another thread, which is
        // why bitmaps is a synchronized map.
        ImageLoader.process(channelImage, new ImageLoader.onImageReceivedListener() {
            @Override
            public void onImageReceived(Bitmap bitmap) {
                if (bitmap == null) {
                    // A failed download stores the bundled tv icon, so failure still ends the
                    // wait.
                    bitmaps.put(position, BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.tv));
                } else {
                    bitmaps.put(position, bitmap);
                }
            }
        }, handler);
        // Wait until the loader has delivered a logo (or the fallback icon)
        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Bitmap bitmap = bitmaps.get(position);
            if (bitmap != null) {
                rv.setImageViewBitmap(R.id.item_chan_logo, bitmap);
                break;
            }
        }

        // "kk" is the hour from 1 to 24, so five past midnight shows as 24:05.
        rv.setTextViewText(R.id.item_time_text, DateFormat.format("kk:mm", items.get(position).getTimeStamp()));
        rv.setTextViewText(R.id.item_desc_text, items.get(position).getName());
        rv.setTextColor(R.id.item_desc_text, Color.WHITE);
        // Start times already past are shown in red, upcoming ones in green.
        if (Commons.getTimeDiff(items.get(position).getTimeStamp()) < 0) rv.setTextColor(R.id.item_time_text, Color.RED);
        else rv.setTextColor(R.id.item_time_text, Color.GREEN);
        // Next, set a fill-intent, which will be used to fill in the pending intent template
        // that is set on the collection view in CurrentBroadcastlWidget.
        Intent fillInIntent = new Intent();
        rv.setOnClickFillInIntent(R.id.clickable_layout, fillInIntent);

        // Return the remote views object.
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // You can create a custom loading view (for instance when getViewAt()
        // takes a long time to render the item), but here, return null to use the default loading
        // view for the widget.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the single scheditem layout.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
