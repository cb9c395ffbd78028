/*
 * String keys and integer result codes kept in one place, so the code that stores a value and the
 * code that reads it use the same names.
 */
package com.cyrolia.anpod.util;

public final class Extras {

	public static final int SUCCESS = 1;
	public static final int FAILURE = 0;
	public static final String RECEIVER = "receiver";
	public static final String IMAGE_URL = "image_url";
	public static final String PICTURE_ID = "picture_id";
	public static final String TIMESTAMP = "timestamp";
	public static final String PICTURE = "picture";
	
}
