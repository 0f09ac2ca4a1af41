/*
 * Hands every widget update to WidgetUpdateService: one start with a bare intent, however many
 * widget ids the update carries.
 */
package com.lenovo.optimizer.shortcut;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The one-key clean widget: WidgetUpdateService draws it on each update.
 */
public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        context.startService(new Intent(context, WidgetUpdateService.class));
    }
}
