/*
 * onStartCommand runs on the main thread and records each CANCEL straight into a shared set. The
 * worker thread checks that set before a download starts and after each read. Bytes go to a
 * ".part" file that is renamed to the target only once the whole body has arrived. Every broadcast
 * carries the request's extras, so receivers can match it to its FROM_URI.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
// PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras.
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	/**
	 * Throttles PROGRESS to at most one broadcast per 250 ms; since lastProgress starts at 0, the
	 * first chunk is reported.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	// Uris whose download was cancelled before it ended or began.
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super("FileDownloader");
	}

	// CANCEL takes effect at once, not after the downloads queued before it.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// A cancel for a uri with no request queued stays in the set and cancels the next
			// request for that uri.
			cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
		}
		// The CANCEL intent is queued too, and onHandleIntent then skips it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// remove uses up the flag, so one cancel stops only one download.
		if (cancelled.remove(fromUri)) {
			broadcast("CANCELLED", intent);
			return;
		}
		File target = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
		// Writing beside the target means the target never holds a half-written file.
		File partial = new File(target.getPath() + ".part");
		broadcast("DOWNLOADING", intent);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Any status other than 200, such as 206 or 404, becomes an ERROR broadcast.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + fromUri);
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable =
					intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptable != null &&
					unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + contentType + " from " + fromUri);
			}
			// This is -1 when the server gives no length, and that value is sent as TOTAL_BYTES as
			// it is.
			long total = connection.getContentLengthLong();
			long done = 0;
			long lastProgress = 0;
			target.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(partial)) {
				byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// The check runs once per chunk, so a cancel waits at most one read.
					if (cancelled.remove(fromUri)) {
						partial.delete();
						broadcast("CANCELLED", intent);
						return;
					}
					out.write(buffer, 0, count);
					done += count;
					long now = SystemClock.uptimeMillis();
					if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
						lastProgress = now;
						// Progress extras go on a copy, so the later DOWNLOADED or ERROR broadcast
						// carries only the request's own extras.
						Intent progress = new Intent(intent);
						progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
						progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
						broadcast("PROGRESS", progress);
					}
				}
			}
			if (!partial.renameTo(target)) {
				throw new IOException("Unable to move " + partial + " to " + target);
			}
			broadcast("DOWNLOADED", intent);
		} catch (IOException e) {
			// Each failure removes the partial file, and ERROR carries the exception's message.
			partial.delete();
			Intent error = new Intent(intent);
			error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
			broadcast("ERROR", error);
		} finally {
			if (connection != null) {
				// This runs on every exit, including the early returns after a cancel.
				connection.disconnect();
			}
		}
	}

	private void broadcast(String name, Intent request) {
		AudioCacheSaver.broadcast(this, PREFIX + "FileDownloader.broadcast." + name, request);
	}
}
