package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

public final class TimeFormatter {
	private TimeFormatter() {
	}

	// Formats milliseconds as minutes and seconds, for example 75000 gives "1:15".
	public static String format(int millis) {
		int totalSeconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
	}
}
