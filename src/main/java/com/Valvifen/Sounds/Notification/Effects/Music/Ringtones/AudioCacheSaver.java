/*
 * Holds the two helpers that the other cache and download services also use: showForeground, for
 * work started in the foreground, and broadcast, which sends results locally. A save runs on the
 * IntentService worker thread, one request at a time, and ends by dropping the foreground
 * notification.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.IOException;

// Writes the cache map registered under FILENAME to that file in the app's files directory, then
// broadcasts SAVED, or ERROR.
public class AudioCacheSaver extends IntentService {
	/**
	 * Every extra key shared by the cache services and FileDownloader starts with this prefix.
	 */
	static final String EXTRA_PREFIX = "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// Services started with startForegroundService must call startForeground soon.
	static void showForeground(Service service) {
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
		service.startForeground(R.id.audio_cache_file_notification, notification);
	}

	/**
	 * Copies all of the request's extras onto a new intent whose action is the given one, so
	 * receivers get back FILENAME and any other extras they sent. The intent is sent through
	 * LocalBroadcastManager, so it stays inside this process.
	 */
	static void broadcast(Context context, String action, Intent extras) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		showForeground(this);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// The result starts as ERROR, so both a name with no registered map and a failed write
		// report ERROR.
		String result = "ERROR";
		if (cache != null) {
			try (DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
				cache.write(out);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		broadcast(this, "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast." + result, intent);
		// Passing true also removes the notification that showForeground posted.
		stopForeground(true);
	}
}
