/*
 * Feeds a list of Picture entries to a list widget, building or reusing a PictureView per row. It
 * asks its listener for more data as scrolling nears the end.
 */
package com.cyrolia.anpod.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyrolia.anpod.util.AdapterNeedsMoreListener;

import java.util.ArrayList;
import java.util.List;

public class PictureAdapter extends BaseAdapter {

	private final Context mContext;
	private List<Picture> pictures = new ArrayList<Picture>();
	private AdapterNeedsMoreListener needsMoreListener;

	public PictureAdapter(Context c) {
		mContext = c;
	}

	@Override
	public int getCount() {
		return pictures.size();
	}

	@Override
	public Object getItem(int position) {
		return pictures.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Fires when the third-from-last row is bound, e.g. position 17 of 20. With fewer than
		// three items, count - 3 is negative and this never fires.
		if (position == getCount() - 3 && needsMoreListener != null) {
			// We're running out of pictures. Load more!
			needsMoreListener.loadMore();
		}

		PictureView pictureView;
		// Only a recycled PictureView is reused. Any other view is replaced by a new one.
		if (convertView != null && convertView instanceof PictureView) {
			pictureView = (PictureView) convertView;
		} else {
		    pictureView = PictureView_.build(mContext);
		}

		pictureView.bind((Picture) getItem(position));

		return pictureView;
	}

	public void clear() {
		pictures.clear();
		notifyDataSetChanged();
	}

	public void setData(List<Picture> pictures) {
		// Copies the given list into the adapter's own list and notifies only when it differs
		// element by element by Picture.equals. A null list or an equal list leaves everything
		// unchanged.
		if (pictures != null && (this.pictures == null || !pictures.equals(this.pictures))) {
    		this.pictures.clear();
    	    this.pictures.addAll(pictures);
    	    notifyDataSetChanged();
		}
	}

	public void addAll(List<Picture> pictures) {
	    this.pictures.addAll(pictures);
	    notifyDataSetChanged();
	}

	public void setOnNeedsMoreListener(AdapterNeedsMoreListener l) {
		needsMoreListener = l;
	}
}
