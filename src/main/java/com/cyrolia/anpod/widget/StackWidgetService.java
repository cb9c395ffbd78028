/*
 * Supplies the stack widget's items from the database. Android asks the service for a factory for
 * each widget's intent, and the factory keeps one list that onDataSetChanged replaces. getCount,
 * getViewAt and getItemId all read that list by position. Each item shows the title and the large
 * thumbnail, loaded synchronously, and carries a fill-in intent holding the picture.
 */
package com.cyrolia.anpod.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.activeandroid.query.Select;
import com.cyrolia.anpod.R;
import com.cyrolia.anpod.model.Picture;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Gives the stack widget its items: the stored pictures that have an imgurId, newest first.
 */
public class StackWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new StackRemoteViewsFactory(getApplicationContext());
	}

	static class StackRemoteViewsFactory implements RemoteViewsFactory {

		private final Context context;
		/**
		 * Starts empty, so getCount is 0 and the empty view shows until the first
		 * onDataSetChanged.
		 */
		private List<Picture> pictures = new ArrayList<Picture>();

		StackRemoteViewsFactory(Context context) {
			this.context = context;
		}

		@Override
		public void onCreate() {
		}

		@Override
		public void onDataSetChanged() {
			// Assigns a new list rather than editing the old one, leaving out rows without an
			// imgurId.
			pictures = new Select().from(Picture.class).where("imgurId IS NOT NULL")
					.orderBy("timestamp DESC").execute();
		}

		@Override
		public void onDestroy() {
			pictures.clear();
		}

		@Override
		public int getCount() {
			return pictures.size();
		}

		@Override
		public RemoteViews getViewAt(int position) {
			Picture picture = pictures.get(position);
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.stack_widget_item);
			views.setTextViewText(R.id.picture_title, picture.title);
			// Called off the main thread, so the thumbnail may be loaded in place.
			try {
				views.setImageViewBitmap(R.id.picture_image, Picasso.with(context)
						.load(picture.getLargeThumbnailImageURL()).get());
			} catch (IOException e) {
				// A failed thumbnail load still yields an item, with its title but no image.
				e.printStackTrace();
			}
			Intent fillIn = new Intent();
			// Merged with the template set by StackWidgetProvider, so tapping the image opens the
			// detail activity on this picture.
			fillIn.putExtra("picture", picture);
			views.setOnClickFillInIntent(R.id.picture_image, fillIn);
			return views;
		}

		@Override
		public RemoteViews getLoadingView() {
			// Null lets the widget host show its default loading view.
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			// The timestamp serves as the id, so with stable ids a picture keeps its id across
			// reloads that shift its position.
			return pictures.get(position).timestamp;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
}
