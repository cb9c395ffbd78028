/*
 * Fills the plain widgets from the database. onUpdate reads the newest picture that has an imgurId
 * and gives each widget id its title, its credit and a tap intent that opens the detail activity
 * on it. updateAll, also run from onEnabled, collects this provider's widget ids and sends it an
 * explicit ACTION_APPWIDGET_UPDATE, so onUpdate runs for every placed widget.
 */
package com.cyrolia.anpod.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.activeandroid.query.Select;
import com.cyrolia.anpod.R;
import com.cyrolia.anpod.activity.PictureDetailActivity_;
import com.cyrolia.anpod.model.Picture;

/**
 * The plain widget: the newest picture's title and credit as text.
 */
public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		updateAll(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// Newest picture with an imgurId; if there is none, widgets keep what they already show.
		Picture picture = new Select().from(Picture.class).where("imgurId IS NOT NULL")
				.orderBy("timestamp DESC").executeSingle();

		if (null != picture) {
			for (int appWidgetId : appWidgetIds) {
				Intent intent = PictureDetailActivity_.intent(context)
						.picture(picture).flags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.get();
				// Same intent, data URI and request code rule as ImageWidgetProvider.
				intent.setData(Uri.withAppendedPath(
						Uri.parse("APOD://widget/id/"),
						String.valueOf(appWidgetId)));
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, picture.getId().intValue(), intent, 0);

				RemoteViews views = new RemoteViews(context.getPackageName(),
						R.layout.widget);
				views.setOnClickPendingIntent(R.id.container, pendingIntent);
				views.setTextViewText(R.id.picture_title, picture.title);
				views.setTextViewText(R.id.picture_credit, picture.credit);

				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
	}

	public static void updateAll(Context context) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		// With no placed widgets this array is empty, and the broadcast's onUpdate loops over
		// nothing.
		int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(
				context, WidgetProvider.class));
		Intent update = new Intent();
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
		update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// setClass makes the broadcast explicit, so only this provider receives it.
		update.setClass(context.getApplicationContext(), WidgetProvider.class);
		context.sendBroadcast(update);
	}
}
