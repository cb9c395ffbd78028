/*
 * Thin wrappers over android.util.Log that write under the single tag "APOD". Each first asks
 * Log.isLoggable, so messages below the level configured for that tag are skipped.
 */
package com.cyrolia.anpod.util;

import android.util.Log;

public class ALog {

	private static final String TAG = "APOD";

	public static void d(String msg) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, msg);
		}
	}

	public static void i(String msg) {
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, msg);
		}
	}

	public static void e(String msg) {
		if (Log.isLoggable(TAG, Log.ERROR)) {
			Log.e(TAG, msg);
		}
	}

	public static void v(String msg) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, msg);
		}
	}

	public static void w(String msg) {
		if (Log.isLoggable(TAG, Log.WARN)) {
			Log.w(TAG, msg);
		}
	}

}
