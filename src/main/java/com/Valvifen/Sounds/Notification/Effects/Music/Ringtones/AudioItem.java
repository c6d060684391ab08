package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

// One track of a playlist. The uri is a file under the playlist's asset folder, or an http(s)
// address of a file or of a live stream.
public class AudioItem implements Parcelable {
	public enum TrackType {
		FILE,
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		// Parses an entry of the track types array; "stream" marks a live stream, anything else a
		// file.
		public static TrackType parse(String name) {
			return "stream".equalsIgnoreCase(name) ? LIVE_STREAM : FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public final String uri;
	public final String title;
	public final String description;
	public String album = "";
	public String artist = "";
	public String year = "";
	public final TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset() {
		return uri != null && uri.length() > 0 && !isRemote() && !uri.startsWith("/") && !uri.contains("://");
	}

	// Only an address that someone else can open is worth sharing.
	public boolean shouldShareUri() {
		return isRemote();
	}

	// Trims the uri and drops a trailing slash, so "http://host/a/" and "http://host/a" compare
	// alike.
	public static String normalizeUri(String uri) {
		String normalized = uri != null ? uri.trim() : "";
		return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
	}

	public static boolean matches(AudioItem a, AudioItem b) {
		return a != null && b != null &&
				normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof AudioItem)) {
			return false;
		}
		AudioItem item = (AudioItem)other;
		return ObjectUtils.equals(uri, item.uri) && ObjectUtils.equals(title, item.title) &&
				ObjectUtils.equals(description, item.description) && type == item.type;
	}

	@Override
	public int hashCode() {
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type.name());
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel source) {
			AudioItem item = new AudioItem(source.readString(), source.readString(),
					source.readString(), TrackType.valueOf(source.readString()));
			item.album = source.readString();
			item.artist = source.readString();
			item.year = source.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
