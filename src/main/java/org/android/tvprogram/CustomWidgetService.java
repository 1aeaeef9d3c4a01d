/*
 * Hands the widget list a CustomWidgetViewsFactory built from the application context and the
 * bound intent.
 */
package org.android.tvprogram;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class CustomWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new CustomWidgetViewsFactory(getApplicationContext(), intent);
    }
}
