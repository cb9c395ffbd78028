package com.cyrolia.anpod.util;

/**
 * Callback through which an adapter asks its owner for further items.
 */
public interface AdapterNeedsMoreListener {
	
	/**
	 * Called to load more data
	 */
	public void loadMore();

}
