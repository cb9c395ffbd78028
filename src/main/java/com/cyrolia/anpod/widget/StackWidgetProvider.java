package com.cyrolia.anpod.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.cyrolia.anpod.R;
import com.cyrolia.anpod.activity.PictureDetailActivity_;

/**
 * A stack of the stored pictures, newest first, filled by StackWidgetService.
 */
public class StackWidgetProvider extends AppWidgetProvider {

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		updateAll(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			Intent service = new Intent(context, StackWidgetService.class);
			service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Distinct data per widget, so each gets its own factory.
			service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));

			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.stack_widget);
			views.setRemoteAdapter(R.id.stack_view, service);
			views.setEmptyView(R.id.stack_view, R.id.no_results);

			// Each item's fill-in intent adds its picture to this template.
			Intent template = PictureDetailActivity_.intent(context)
					.flags(Intent.FLAG_ACTIVITY_NEW_TASK).get();
			views.setPendingIntentTemplate(R.id.stack_view, PendingIntent
					.getActivity(context, appWidgetId, template, 0));

			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	public static void updateAll(Context context) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(
				context, StackWidgetProvider.class));
		// Placed stacks read the database again, so a fetch shows at once.
		widgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.stack_view);
		Intent update = new Intent();
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
		update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		update.setClass(context.getApplicationContext(), StackWidgetProvider.class);
		context.sendBroadcast(update);
	}
}
