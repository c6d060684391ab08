package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	// Audio is always played by streaming it through the audio service.
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
