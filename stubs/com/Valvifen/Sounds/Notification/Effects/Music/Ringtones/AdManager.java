// Stand-in for the ad service, which can't be had here: it shows no ad.
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
	private AdManager() {
	}

	// Leaves the ad layout empty.
	public static void showContentAd(Activity activity, LinearLayout adViewLayout) {
	}

	public static void reset() {
	}
}
