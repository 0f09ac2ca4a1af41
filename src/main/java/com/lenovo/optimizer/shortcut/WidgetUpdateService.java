/*
 * Keeps a home-screen widget showing a one-tap button with a fixed green background; a tap starts
 * CleanViewService. The RemoteViews are built once and reused after that. Every start command and
 * every refresh broadcast applies the background again and pushes the views to all instances of
 * WidgetProvider. The refresh receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.lenovo.optimizer.shortcut;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.lenovo.optimizer.R;

public class WidgetUpdateService extends Service {

    /**
     * The views are built once, on the first start or refresh, and reused after that.
     */
    private RemoteViews views;
    private RefreshReceiver refreshReceiver;
    private int backgroundRes;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(0, new Notification());
        
        refreshReceiver = new RefreshReceiver();

        IntentFilter filter = new IntentFilter();
        // Only this action is delivered to the receiver, which then calls refresh.
        filter.addAction("com.lenovo.optimizer.ONEKEY_WIDGET_REFRESH");
        registerReceiver(refreshReceiver, filter);
    }
    
    @Override
    public void onDestroy()
    {
        if(refreshReceiver != null)
        {
            unregisterReceiver(refreshReceiver);
            // Clearing the field keeps a second onDestroy from unregistering again.
            refreshReceiver = null;
        }
        super.onDestroy();
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public final void refresh()
    {
        if(views == null)
            views = buildViews();
        applyBackground(views);
        pushUpdate(views);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(views == null)
            views = buildViews();
        applyBackground(views);
        pushUpdate(views);
        
        return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
    }

    private void pushUpdate(RemoteViews views)
    {
        ComponentName name = new ComponentName(getApplicationContext(), WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
        // Updating by component name pushes the same views to every placed instance of this
        // widget.
        manager.updateAppWidget(name, views);
    }

    private void applyBackground(RemoteViews views)
    {
        // The background is always the same green drawable; the field only records the id last
        // applied.
        backgroundRes = R.drawable.onkey_shutcut_green;
        views.setImageViewResource(R.id.bkg_image, backgroundRes);
    }

    private RemoteViews buildViews()
    {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_onekey);

        Intent intent = new Intent("android.intent.action.MAIN");
        intent.putExtra("onekey_launcher", "widget");
        intent.setComponent(new ComponentName(getApplicationContext(), CleanViewService.class));
        // With request code 0 and flag 0, a later request for an equal intent gets back the same
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.widget_onekey, pendingIntent);
        return views;
    }
    
    
    final class RefreshReceiver extends BroadcastReceiver
    {

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // The action is checked again before refresh, which rebuilds nothing but the
            // background and pushes the cached views.
            if(intent.getAction().equals("com.lenovo.optimizer.ONEKEY_WIDGET_REFRESH"))
                refresh();
        }
    }
    
}
