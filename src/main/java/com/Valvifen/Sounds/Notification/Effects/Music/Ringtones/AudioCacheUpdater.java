package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// Records a finished download in a cache file other than the cache service's current one: the
// entry KEY gets the file at PATH, kept and DOWNLOADED. Broadcasts SAVED or ERROR with the
// request's extras.
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.showForeground(this);
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(AudioCacheSaver.EXTRA_PREFIX + "KEY");
		String path = intent.getStringExtra(AudioCacheSaver.EXTRA_PREFIX + "PATH");
		String result = "ERROR";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
					cache.read(in);
				} catch (FileNotFoundException e) {
					// A file not written yet starts empty.
				}
			}
			cache.setPath(key, new File(path).getName());
			cache.setRetained(key, true);
			cache.setState(key, CacheItem.State.DOWNLOADED);
			try (DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
				cache.write(out);
			}
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		AudioCacheSaver.broadcast(this, "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast." + result, intent);
		stopForeground(true);
	}
}
