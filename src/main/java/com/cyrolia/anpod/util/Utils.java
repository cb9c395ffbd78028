/*
 * Connectivity checks that read the active network from ConnectivityManager; both return false
 * when no network is active.
 */
package com.cyrolia.anpod.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class Utils {

	public static boolean isNetworkConnected(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Returns true only when the active network is both connected and available; every other
		// combination returns false.
		if (ni == null) {
			// There are no active networks.
			return false;
		} else
			if (ni.isConnected()) {
				if (!ni.isAvailable()) {
					return false;
				}
			} else {
				return false;
			}

		return true;
	}

	public static boolean isWiFiConnected(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();

		// Only the active network is inspected, so Wi-Fi that is up but is not the active network
		// reports false.
		if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
			return ni.isConnected();
		}

		return false;
	}

}
