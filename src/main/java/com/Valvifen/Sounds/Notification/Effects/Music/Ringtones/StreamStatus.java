package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

// A SHOUTCAST server's status line: "current,status,peak,max,unique,bitrate,song title".
public class StreamStatus {
	private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int statusCode;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	StreamStatus(int currentListeners, int statusCode, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.statusCode = statusCode;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	// The one instance that stands for no status; callers compare it by identity.
	public static StreamStatus empty() {
		return EMPTY;
	}

	// Parses the body of /7.html. The song title is everything after the sixth comma, so it may
	// hold commas itself. A body that is no status line gives empty().
	public static StreamStatus parse(String html) {
		String text = html.replaceAll("<[^>]*>", "").trim();
		String[] fields = text.split(",", 7);
		if (fields.length < 7) {
			return EMPTY;
		}
		try {
			return new StreamStatus(Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
					Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return EMPTY;
		}
	}

	public String getSongTitle() {
		return songTitle;
	}
}
