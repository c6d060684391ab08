package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

// One entry of the audio cache, keyed by the track's uri.
public class CacheItem {
	public enum State {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
		PLAYING, STREAMING, PAUSED, STOPPED
	}

	// The downloaded file is kept.
	public boolean cached;
	// The file's name inside the cache directory.
	public String filename = "";
	public State state = State.NONE;
	// The saved playback position, in milliseconds.
	public int progress;

	// A fresh entry for keys the cache does not hold.
	public static CacheItem empty() {
		return new CacheItem();
	}
}
