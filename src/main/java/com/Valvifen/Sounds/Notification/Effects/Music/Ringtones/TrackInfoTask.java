package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// The base of the tasks that fetch a track's information off the main thread.
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	// Reads a whole stream as ISO-8859-1 text, which keeps every byte.
	static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		return bytes.toString("ISO-8859-1");
	}

	// GETs a url; an answer other than 200 is an IOException.
	static String fetch(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		// Stream servers answer a browser with their status page instead of the stream.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
			}
			try (InputStream in = connection.getInputStream()) {
				return readText(in);
			}
		} finally {
			connection.disconnect();
		}
	}
}
