package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

// What the audio cache tells its clients.
public interface AudioCacheApi {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.State state);
	}
}
