/*
 * Refreshes each home-screen widget instance by binding its schedule list to CustomWidgetService,
 * which supplies the rows, and sets a click template so that tapping a row opens TvProgram.
 */
package org.android.tvprogram;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

public class CurrentBroadcastlWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Intent widgetService = new Intent(context, CustomWidgetService.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Intents that differ only in extras count as equal, so the intent's own URI is set as
            // its data to give each widget id a distinct service intent and its own row factory.
            widgetService.setData(Uri.parse(widgetService.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
            rv.setRemoteAdapter(appWidgetId, R.id.widget_schedule, widgetService);

            Intent notIntent = new Intent(context, TvProgram.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notIntent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
            // Rows cannot hold their own pending intents, so each row's fill-in intent is merged
            // into this template when clicked.
            rv.setPendingIntentTemplate(R.id.widget_schedule, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
