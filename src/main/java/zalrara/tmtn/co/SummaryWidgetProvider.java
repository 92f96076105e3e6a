/*
 * Home-screen widget provider that, on each update, fills every requested widget instance from the
 * HomeWidgetPreferences shared preferences. It shows a title, two totals, and a balance with its
 * label, and makes a tap on the widget root open MainActivity.
 */
package zalrara.tmtn.co;

import runtime.Checks;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public final class SummaryWidgetProvider extends AppWidgetProvider {
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Checks.requireParam("context", context);
        Checks.requireParam("appWidgetManager", appWidgetManager);
        Checks.requireParam("appWidgetIds", appWidgetIds);
        for (int id : appWidgetIds) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.summary_widget_layout);
            // Defaults apply until the app has stored a value: a built-in Arabic title, and "0"
            // for the totals and balance.
            String title = sharedPreferences.getString("widget_title", "إحصائيات دكاني");
            String totalLh = sharedPreferences.getString("total_lh", "0");
            String totalAlh = sharedPreferences.getString("total_alh", "0");
            String balance = sharedPreferences.getString("balance", "0");
            String balanceLabel = sharedPreferences.getString("balance_label", "");
            remoteViews.setTextViewText(R.id.widget_title_view, title);
            remoteViews.setTextViewText(R.id.total_cat_1, totalLh);
            remoteViews.setTextViewText(R.id.total_cat_2, totalAlh);
            // Balance and label are joined with one space; for example, "250" and "X" display as
            // "250 X".
            remoteViews.setTextViewText(R.id.total_cat_3, balance + " " + balanceLabel);
            // Request code 0 with FLAG_UPDATE_CURRENT gives every instance the same launch intent,
            // and FLAG_IMMUTABLE keeps its contents from being changed by whoever fires it.
            remoteViews.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            appWidgetManager.updateAppWidget(id, remoteViews);
        }
    }
}
