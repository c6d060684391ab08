/*
 * Handles one request per intent on IntentService's worker thread. It reads the item, its asset
 * folder and the sound type from the extras, writes the sound, and reports the outcome through a
 * local broadcast. On success the broadcast carries the new content uri under PREFIX + "URI". Any
 * IOException or RuntimeException sends the error broadcast instead. Both broadcasts carry the
 * type back, so a receiver can tell which default changed.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

// Copies a track to shared storage, adds it to MediaStore as a ringtone, notification sound or
// alarm, and makes it the system default of that type.
public class SetRingtoneService extends IntentService {
	/**
	 * The package-qualified prefix keeps these extra and action names apart from other apps'
	 * names.
	 */
	private static final String PREFIX = "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// RingtoneManager's types: 1 ringtone, 2 notification, 4 alarm.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			Uri uri = setSound(item, folder, type);
			result = new Intent(BROADCAST_RINGTONE_SET);
			result.putExtra(PREFIX + "URI", uri.toString());
		} catch (IOException | RuntimeException e) {
			result = new Intent(BROADCAST_ERROR);
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_RINGTONE_TYPE, type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	// From Android 10 on, MediaStore makes the file in shared storage and the track is written
	// through it; before, the track is copied to the public folder and its path is added.
	private Uri setSound(AudioItem item, String folder, int type) throws IOException {
		// Any type other than alarm or notification, ringtone included, goes to the ringtones
		// directory.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
				type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
				Environment.DIRECTORY_RINGTONES;
		// The file name is the last segment of the item's uri, so "sounds/bell.mp3" gives
		// "bell.mp3". It is both the stored name and the source of the MIME type guess.
		String name = new File(item.uri).getName();
		String mimeType = URLConnection.guessContentTypeFromName(name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// Each of the three known types sets exactly one flag; any other type value leaves all
		// three false.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri uri;
		OutputStream out;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			out = uri != null ? resolver.openOutputStream(uri) : null;
		} else {
			File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			// The result of mkdirs is not checked, because the directory may already exist.
			target.getParentFile().mkdirs();
			values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
			// Before Android 10 the target file is opened before the MediaStore insert, so a null
			// insert is caught only by the check below.
			out = new FileOutputStream(target);
			uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
		}
		// On Android 10 and later, a null insert also means no output stream was opened.
		if (uri == null || out == null) {
			throw new IOException("MediaStore refused " + name);
		}
		// An empty or null folder uses the uri alone as the asset path; folder "tones" with uri
		// "bell.mp3" gives "tones/bell.mp3".
		String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
		// The try-with-resources closes both the asset stream and the target stream, including
		// when the copy fails.
		try (InputStream in = getAssets().open(assetPath); OutputStream target = out) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				target.write(buffer, 0, count);
			}
		}
		// The default is changed only after the whole file has been written.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return uri;
	}
}
