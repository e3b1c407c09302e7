/*
 * Home-screen widget whose search control opens SearchShortcutsActivity. On each update, every
 * listed widget id gets the same layout and click intent.
 */
package com.ralvivo.search;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ralvivo.R;

public class SearchWidget extends AppWidgetProvider {

    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.search_widget);
        // Each widget gets a PendingIntent with request code 0 and no flags, aimed at the same
        // activity.
        views.setOnClickPendingIntent(R.id.widget_search, PendingIntent.getActivity(context, 0, new Intent(context, SearchShortcutsActivity.class), 0));
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
