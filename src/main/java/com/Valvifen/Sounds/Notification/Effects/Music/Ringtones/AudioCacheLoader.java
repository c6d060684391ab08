package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// Reads the cache file FILENAME into a new map, registers it with the cache service under that
// name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with the request's extras.
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		String result;
		try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
			AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			cache.read(in);
			AudioCacheService.putCache(filename, cache);
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		AudioCacheSaver.broadcast(this, "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast." + result, intent);
	}
}
