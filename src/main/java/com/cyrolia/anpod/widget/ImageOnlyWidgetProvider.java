/*
 * Home-screen widget that shows, as an image only, the newest stored picture that has an imgur id.
 * onUpdate loads that row and, for each widget id, builds RemoteViews with a tap intent to the
 * detail screen. It pushes those views at once, then pushes them again when Picasso delivers the
 * bitmap. updateAll asks the system to rerun onUpdate for every instance through a broadcast, and
 * onEnabled calls it when the first instance is added.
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

public class ImageOnlyWidgetProvider extends AppWidgetProvider {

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

		// If no row matches, the loop is skipped and the widgets keep what they showed before.
		final Picture picture = new Select().from(Picture.class).where("imgurId IS NOT NULL")
				.orderBy("timestamp DESC").executeSingle();

		if (null != picture) {
			final int N = appWidgetIds.length;

			for (int i = 0; i < N; i++) {
				final int appWidgetId = appWidgetIds[i];

				Intent intent = PictureDetailActivity_.intent(context)
						.picture(picture).flags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.get();

				// A data URI that differs per widget id keeps these intents from matching each
				// other, since the request code below is the same picture id for every widget.
				Uri data = Uri.withAppendedPath(
						Uri.parse("APOD://widget/id/"),
						String.valueOf(appWidgetId));
				intent.setData(data);

				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, picture.getId().intValue(), intent, 0);

				final RemoteViews views = new RemoteViews(context
						.getPackageName(), R.layout.image_only_widget);

				views.setOnClickPendingIntent(R.id.container, pendingIntent);

				Picasso.with(context)
						.load(picture.getHugeThumbnailImageURL())
						.into(new Target() {

							// The counter belongs to this target. A failure while tries is below
							// three retries with the large thumbnail, so a widget gets one huge
							// and then two large attempts (tries 1 and 2 retry, 3 stops) before
							// the target is released.
							int tries = 0;

							@Override
							public void onBitmapLoaded(Bitmap bitmap,
									Picasso.LoadedFrom from) {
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
								// The target is pinned in the static set when a load is about to
								// start; a retry passes the same object again, and the set holds
								// it only once.
								targets.add(this);
							}
						});

				// This first push shows the layout and click handler right away; the image arrives
				// later through the callback.
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
	}

	/**
	 * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast carrying all current ids of this
	 * provider, which the base class routes to onUpdate.
	 */
	public static void updateAll(Context context) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		ComponentName widgetComponent = new ComponentName(context,
				ImageOnlyWidgetProvider.class);
		int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
		Intent update = new Intent();
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
		update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		update.setClass(context.getApplicationContext(),
				ImageOnlyWidgetProvider.class);
		context.sendBroadcast(update);
	}
}
