/*
 * Builds a status-bar notification with a custom layout that shows the ticker as a prompt and the
 * content as text, and posts it. Tapping it opens an activity of the same class as the
 * constructor's context, and FLAG_AUTO_CANCEL removes it once tapped.
 */
package com.galdevio.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.lenovo.optimizer.R;

/**
 * 发送通知
 *
 */
public final class NotificationHelper {
	private NotificationManager manager;
	private Intent intent;
	private Context context;
	private static int notificationId = 4;

	public NotificationHelper(Context context) {
		super();
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.context = context;
		// A tap on the notification opens the screen that posted it.
		intent = new Intent(context, context.getClass());
	}
	
	public final Notification buildNotification(String ticker, String content) {
		Notification notification = new Notification();
		// A new data URI per build makes the intent unequal to earlier ones, so
		// FLAG_UPDATE_CURRENT creates a new PendingIntent rather than updating a previous one.
		intent.setData(Uri.parse("notify://" + System.currentTimeMillis()));
		notification.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.tickerText = ticker;
		notification.icon = R.drawable.logo;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.status_bar_balloon);
		views.setTextViewText(R.id.text, content);
		views.setTextViewText(R.id.text_prompt, ticker);
		views.setImageViewResource(R.id.icon, R.drawable.logo);
		views.setViewVisibility(R.id.button_area, View.GONE);
		notification.contentView = views;
		return notification;
	}

	public final void show(Notification notification){
		// Every post uses id 0, so each call replaces the notification shown before.
		manager.notify(0, notification);
	}
}
