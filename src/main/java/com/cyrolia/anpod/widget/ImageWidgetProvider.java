/*
 * Home-screen widget that shows the newest stored picture with an imgur id, together with its
 * title and credit. onUpdate reads that row once. For each widget id it fills RemoteViews with the
 * text and a tap intent to the detail screen, pushes them, and pushes them again when Picasso
 * delivers the image. A static set keeps pending targets reachable, and updateAll reruns onUpdate
 * for all instances through a broadcast.
 */
package com.cyrolia.anpod.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.RemoteViews;

import com.activeandroid.query.Select;
import com.cyrolia.anpod.R;
import com.cyrolia.anpod.activity.PictureDetailActivity_;
import com.cyrolia.anpod.model.Picture;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

public class ImageWidgetProvider extends AppWidgetProvider {

	// Picasso keeps only weak references to a Target, so each pending one is held here until its
	// load ends; otherwise it may be collected before the bitmap is delivered.
	private static final Set<Target> targets = new HashSet<Target>();

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		updateAll(context);
	}

	@Override
	public void onUpdate(final Context context,
			final AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		final Picture picture = new Select().from(Picture.class).where("imgurId IS NOT NULL")
				.orderBy("timestamp DESC").executeSingle();

		// With no matching row nothing is pushed and the existing widgets stay unchanged.
		if (null != picture) {
			final int N = appWidgetIds.length;

			for (int i = 0; i < N; i++) {
				final int appWidgetId = appWidgetIds[i];

				Intent intent = PictureDetailActivity_.intent(context)
						.picture(picture).flags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.get();

				// The per-widget data URI separates the intents, because the request code is the
				// picture id shared by every widget.
				Uri data = Uri.withAppendedPath(
						Uri.parse("APOD://widget/id/"),
						String.valueOf(appWidgetId));
				intent.setData(data);

				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, picture.getId().intValue(), intent, 0);

				final RemoteViews views = new RemoteViews(context
						.getPackageName(), R.layout.image_widget);

				views.setOnClickPendingIntent(R.id.container, pendingIntent);
				// Title and credit are set before the first push, so they show even when every
				// image attempt fails.
				views.setTextViewText(R.id.picture_title, picture.title);
				views.setTextViewText(R.id.picture_credit, picture.credit);

				Picasso.with(context)
						.load(picture.getHugeThumbnailImageURL())
						.into(new Target() {

							// Each failure raises this count; with tries at 1 or 2 the large
							// thumbnail is requested again, and at 3 the target leaves the set
							// with no image applied.
							int tries = 0;

							@Override
							public void onBitmapLoaded(Bitmap bitmap,
									Picasso.LoadedFrom from) {
								// The strong reference is dropped first, then the bitmap goes onto
								// the views captured for this widget id.
								targets.remove(this);
								views.setImageViewBitmap(R.id.picture_image,
										bitmap);

								appWidgetManager.updateAppWidget(appWidgetId,
										views);
							}

							@Override
							public void onBitmapFailed(Drawable errorDrawable) {
								tries++;
								if (tries < 3) {
									Picasso.with(context)
											.load(picture.getLargeThumbnailImageURL())
											.into(this);
								} else {
									targets.remove(this);
								}
							}

							@Override
							public void onPrepareLoad(Drawable placeHolderDrawable) {
								targets.add(this);
							}
						});

				// The immediate push makes the text and click target visible before the bitmap
				// callback runs.
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
	}

	/**
	 * Broadcasts ACTION_APPWIDGET_UPDATE with every current id of this provider, so onUpdate runs
	 * for all instances.
	 */
	public static void updateAll(Context context) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		ComponentName widgetComponent = new ComponentName(context,
				ImageWidgetProvider.class);
		int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
		Intent update = new Intent();
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
		update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		update.setClass(context.getApplicationContext(),
				ImageWidgetProvider.class);
		context.sendBroadcast(update);
	}
}
