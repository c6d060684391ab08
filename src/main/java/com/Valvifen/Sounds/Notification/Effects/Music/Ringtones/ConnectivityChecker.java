/*
 * Answers, from code that has no Context, whether a network is connected, using the process's
 * current application as the Context.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityChecker {
	private ConnectivityChecker() {
	}

	// True while the app's process has a connected network.
	public static boolean isAvailable() {
		Context context = ActivityThread.currentApplication();
		// Before the process has an application object, the answer is false.
		if (context == null) {
			return false;
		}
		ConnectivityManager manager =
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, info is null and the answer is false.
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
