/*
 * Each start command builds a new SyncTask, passing this service for both arguments, and runs it.
 * The callbacks then drive the notifications: onInit posts the loading notice under LOAD_ID, while
 * onFinal and onError both cancel it and stop the service, and onFinal also posts the loaded
 * notice.
 */
package org.android.tvprogram;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Runs a SyncTask and reports its progress through notifications. An ongoing "loading" notice
 * shows while the task runs, and a dismissable "loaded" one appears once it has loaded.
 */
public class LoaderService extends Service implements SyncTask.TripleRunnable {
    /**
     * This id differs from AlarmReceiver's id 1, so the loading notice never replaces an alarm
     * notice.
     */
    private static final int LOAD_ID = 2;

    public LoaderService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SyncTask task = new SyncTask(this, this);
        task.execute();

        // If the process is killed while loading, the system does not restart the service to
        // resume the load.
        return START_NOT_STICKY;
    }

    private NotificationCompat.Builder getBuilder() {
        // Builders on Android O and later must name TvProgram.CHANNEL_ID, while earlier versions
        // use the constructor without a channel.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                new NotificationCompat.Builder(this, TvProgram.CHANNEL_ID) :
                //noinspection deprecation
                new NotificationCompat.Builder(this);
    }

    @Override
    public void onInit() {
        NotificationCompat.Builder builder;
        String loadmsg = this.getResources().getString(R.string.str_load);
        PendingIntent pendingIntent;

        Intent notIntent = new Intent(this, TvProgram.class);
        pendingIntent = PendingIntent.getActivity(this, 0, notIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);

        builder = getBuilder();
        // The indeterminate progress bar and the ongoing flag keep the notice showing as an
        // animated bar that the user cannot swipe away until onFinal or onError cancels it.
        builder.setSmallIcon(R.drawable.ic_tv_notif)
                .setContentIntent(pendingIntent)
                .setContentTitle(loadmsg)
                .setContentText(loadmsg)
                .setTicker(loadmsg)
                .setAutoCancel(false)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setShowWhen(false)
                .setProgress(100, 100, true)
                .setOngoing(true);

        final NotificationManager m = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        m.notify(LOAD_ID, builder.build());
    }

    @Override
    public void onFinal() {

        final NotificationManager m = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first removes the ongoing notice before the dismissable result is posted.
        m.cancel(LOAD_ID);

        String loadmsg = this.getResources().getString(R.string.str_loaded);
        PendingIntent pendingIntent;
        NotificationCompat.Builder builder;

        Intent notIntent = new Intent(this, TvProgram.class);
        pendingIntent = PendingIntent.getActivity(this, 0, notIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);

        builder = getBuilder();
        builder.setSmallIcon(R.drawable.ic_tv_notif)
                .setContentIntent(pendingIntent)
                .setContentTitle(loadmsg)
                .setContentText(loadmsg)
                .setTicker(loadmsg)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setOngoing(false);

        // This notice is posted under id 0, not LOAD_ID, so each later completed load replaces the
        // previous loaded notice without touching the loading slot.
        m.notify(0, builder.build());

        stopSelf();
    }

    @Override
    public void onError() {
        final NotificationManager m = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        m.cancel(LOAD_ID);
        // On failure the loading notice is only removed, and no loaded notice is posted.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service supports being started only, so binding returns null.
        return null;
    }
}
