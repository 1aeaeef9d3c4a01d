/*
 * Turns an alarm broadcast into a notification whose title is the TIME_STAMP extra and whose text
 * is the CH_NAME extra, and tapping it opens TvProgram.
 */
package org.android.tvprogram;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Every alarm posts under this id, so a newer alarm notification replaces one that is still
     * showing instead of stacking beside it.
     */
    private static final int ALARM_ID = 1;

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onReceive(Context context, Intent intent) {
        NotificationCompat.Builder builder;
        Bundle bundle;
        PendingIntent pendingIntent;

        bundle = intent.getExtras();
        // An intent with no extras produces no notification at all.
        if (bundle == null) {
            return;
        }

        Intent notIntent = new Intent(context, TvProgram.class);
        // CLEAR_TOP closes any activities sitting above an existing TvProgram in its task when the
        // notification is tapped.
        pendingIntent = PendingIntent.getActivity(context, 0, notIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
        // From Android O on, a notification must name a channel, here TvProgram.CHANNEL_ID, or it
        // is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, TvProgram.CHANNEL_ID);
        } else {
            //noinspection deprecation
            builder = new NotificationCompat.Builder(context);
        }
        builder.setAutoCancel(true)
               .setSmallIcon(R.drawable.ic_tv_notif)
               .setContentTitle(bundle.getString(TvProgram.TIME_STAMP))
               .setContentText(bundle.getString(TvProgram.CH_NAME))
               .setDefaults(Notification.DEFAULT_ALL)
               .setContentIntent(pendingIntent);

        final NotificationManager m = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        m.notify(ALARM_ID, builder.build());
    }
}
