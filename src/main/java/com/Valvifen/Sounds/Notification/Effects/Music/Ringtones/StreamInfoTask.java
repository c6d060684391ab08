/*
 * Fetches the status page on a background thread and parses it with StreamStatus.parse; the
 * listener hears the result on the main thread.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import java.io.IOException;
import java.net.URL;

// Asks a live stream's SHOUTCAST server for its status page, /7.html on the stream's host.
public class StreamInfoTask extends TrackInfoTask<String, StreamStatus> {
	public interface Listener {
		void onStreamInfoComplete(StreamStatus status);

		void onStreamInfoError(int errorMessageResId);
	}

	private final Listener listener;

	public StreamInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamStatus doInBackground(String... uris) {
		try {
			URL stream = new URL(uris[0]);
			// Only protocol, host and port are kept; a port of -1 means the protocol's default.
			return StreamStatus.parse(fetch(new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html")));
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamStatus status) {
		// A page that is not a status line still arrives here, as StreamStatus.empty().
		if (status != null) {
			listener.onStreamInfoComplete(status);
		} else {
			listener.onStreamInfoError(R.string.error_getting_stream_info);
		}
	}
}
