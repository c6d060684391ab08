package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

public final class ActivityTitles {
	private ActivityTitles() {
	}

	// The title at index in activity_000_titles, which runs parallel to activity_000_classes. An
	// index outside the array gives the application's label.
	public static String getTitle(Context context, int index) {
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		if (index >= 0 && index < titles.length) {
			return titles[index];
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
