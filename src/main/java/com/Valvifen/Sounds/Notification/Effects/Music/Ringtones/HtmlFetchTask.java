package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import java.io.IOException;
import java.net.URL;

// Fetches a remote track's address and hands its body to the listener.
public class HtmlFetchTask extends TrackInfoTask<String, String> {
	public interface Listener {
		void onHtmlFetchComplete(String html);

		void onFetchError(int errorMessageResId);
	}

	private final Listener listener;

	public HtmlFetchTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			return fetch(new URL(urls[0]));
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String html) {
		deliver(listener, html);
	}

	// A null text is a failed fetch.
	static void deliver(Listener listener, String text) {
		if (text != null) {
			listener.onHtmlFetchComplete(text);
		} else {
			listener.onFetchError(R.string.error_getting_info);
		}
	}
}
