package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// A list of tracks with the current position and the play order. The four arrays are the
// playlist's source; items are built from them.
public class Playlist {
	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	// MANUAL is a user's previous or next; TRACK_ENDED is the player reaching a track's end.
	public enum AdvanceReason {MANUAL, TRACK_ENDED}

	public enum PlaylistSource {AUTOMATIC}

	private static final int VERSION = 1;

	public String id;
	public String name;
	public String title;
	// The asset folder that the tracks' uris are relative to.
	public String folder;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public int position = -1;
	public String ownerClassName;
	public List<AudioItem> items = new ArrayList<>();
	public List<Integer> shuffleOrder;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public String[] files = new String[0];
	public String[] titles = new String[0];
	public String[] descriptions = new String[0];
	public String[] trackTypes = new String[0];

	private Playlist(String id, String name, String[] files, String[] titles,
			String[] descriptions, String[] trackTypes) {
		this.id = id;
		this.name = name;
		this.title = name;
		int slash = name != null ? name.lastIndexOf('/') : -1;
		this.folder = slash > 0 ? name.substring(0, slash) : "";
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.trackTypes = trackTypes;
		for (int i = 0; i < files.length; i++) {
			items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
					AudioItem.TrackType.parse(entry(trackTypes, i))));
		}
		position = items.isEmpty() ? -1 : 0;
	}

	// Rebuilds the playlist a store has read. The byte only tells this constructor apart from the
	// builder's.
	public Playlist(PlaylistStore store, Context context, byte unused) {
		this(store.id, store.name, store.files, store.titles, store.descriptions, store.trackTypes);
		source = store.source;
		shuffleMode = store.shuffleMode;
		repeatMode = store.repeatMode;
		ownerClassName = store.ownerClassName;
		if (isValidIndex(store.position)) {
			position = store.position;
		}
	}

	private static String entry(String[] array, int index) {
		return array != null && index < array.length ? array[index] : "";
	}

	public static int getVersion() {
		return VERSION;
	}

	public static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	public int getTrackCount() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return position;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			position = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		return position == index && isValidIndex(index);
	}

	public AudioItem getCurrentItem() {
		return getItem(position);
	}

	// The same playlist, possibly rebuilt or reloaded: the id is kept across rebuilds.
	public boolean isSamePlaylist(Playlist other) {
		return other != null && ObjectUtils.equals(id, other.id);
	}

	public void shuffle() {
		shuffleOrder = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder);
	}

	// The track index at each step of the play order.
	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	// Moves to the next track in the play order and returns its index. At a track's end ONE_TRACK
	// repeats it; past the last track ALL_TRACKS wraps to the first, a track's end without it
	// returns -1 (stop), and a manual next stays on the last track.
	public int next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return -1;
		}
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK &&
				isValidIndex(position)) {
			return position;
		}
		List<Integer> order = playOrder();
		int step = order.indexOf(position) + 1;
		if (step >= order.size()) {
			if (repeatMode == RepeatMode.ALL_TRACKS) {
				step = 0;
			} else if (reason == AdvanceReason.TRACK_ENDED) {
				return -1;
			} else {
				step = order.size() - 1;
			}
		}
		position = order.get(step);
		return position;
	}

	// Moves to the previous track in the play order; before the first, ALL_TRACKS wraps to the
	// last and otherwise the first stays.
	public int previous() {
		if (items.isEmpty()) {
			return -1;
		}
		List<Integer> order = playOrder();
		int step = order.indexOf(position) - 1;
		if (step < 0) {
			step = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
		}
		position = order.get(step);
		return position;
	}

	public static class PlaylistBuilder {
		public enum BuilderState {PREPARING, BUILDING, RESOURCES, BUILT}

		public volatile BuilderState state = BuilderState.PREPARING;
		public String id;
		public String name;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String[] files = new String[0];
		public String[] titles = new String[0];
		public String[] descriptions = new String[0];
		public String[] trackTypes = new String[0];
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context) {
			this(null, null);
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		// Appends the given arrays to the builder's own.
		public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			return setTracks(concat(this.files, files), concat(this.titles, titles),
					concat(this.descriptions, descriptions), concat(this.trackTypes, trackTypes));
		}

		private static String[] concat(String[] first, String[] second) {
			first = first != null ? first : new String[0];
			second = second != null ? second : new String[0];
			String[] result = new String[first.length + second.length];
			System.arraycopy(first, 0, result, 0, first.length);
			System.arraycopy(second, 0, result, first.length, second.length);
			return result;
		}

		// A playlist without an id takes its name as id, so building the same playlist again gives
		// the same id. Returns null once cancelled.
		public Playlist build() {
			if (cancelled) {
				return null;
			}
			state = BuilderState.BUILDING;
			Playlist playlist = new Playlist(id != null ? id : name, name, files, titles,
					descriptions, trackTypes);
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			state = BuilderState.BUILT;
			return cancelled ? null : playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	// Reads and writes a playlist as a JSON file in the app's files directory.
	public static class PlaylistStore {
		public enum StoreState {IDLE, READING, WRITING, DONE, CANCELLED, FAILED}

		public volatile StoreState state = StoreState.IDLE;
		// When the file was written, in milliseconds since the epoch.
		public long timestamp;
		String id;
		String name;
		PlaylistSource source = PlaylistSource.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		int position = -1;
		String ownerClassName;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			id = playlist.id;
			name = playlist.name;
			source = playlist.source;
			shuffleMode = playlist.shuffleMode;
			repeatMode = playlist.repeatMode;
			position = playlist.position;
			ownerClassName = playlist.ownerClassName;
			files = playlist.files;
			titles = playlist.titles;
			descriptions = playlist.descriptions;
			trackTypes = playlist.trackTypes;
		}

		public boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		// A missing file throws FileNotFoundException; a file that is not a playlist throws
		// IOException and leaves the state FAILED.
		public void read(Context context, String filename) throws IOException {
			state = StoreState.READING;
			String text;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1 && !isCancelled()) {
					bytes.write(buffer, 0, count);
				}
				text = bytes.toString("UTF-8");
			} catch (FileNotFoundException e) {
				state = StoreState.FAILED;
				throw e;
			}
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				timestamp = json.getLong("timestamp");
				id = json.getString("id");
				name = json.getString("name");
				source = PlaylistSource.valueOf(json.getString("source"));
				shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				position = json.getInt("position");
				ownerClassName = json.optString("ownerClassName", null);
				files = strings(json.getJSONArray("files"));
				titles = strings(json.getJSONArray("titles"));
				descriptions = strings(json.getJSONArray("descriptions"));
				trackTypes = strings(json.getJSONArray("trackTypes"));
				state = StoreState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = StoreState.FAILED;
				throw new IOException("Not a playlist: " + filename, e);
			}
		}

		public void write(Context context, String filename) throws IOException {
			state = StoreState.WRITING;
			timestamp = System.currentTimeMillis();
			try {
				JSONObject json = new JSONObject();
				json.put("version", VERSION);
				json.put("timestamp", timestamp);
				json.put("id", id);
				json.put("name", name);
				json.put("source", source.name());
				json.put("shuffleMode", shuffleMode.name());
				json.put("repeatMode", repeatMode.name());
				json.put("position", position);
				json.put("ownerClassName", ownerClassName);
				json.put("files", new JSONArray(files));
				json.put("titles", new JSONArray(titles));
				json.put("descriptions", new JSONArray(descriptions));
				json.put("trackTypes", new JSONArray(trackTypes));
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = StoreState.DONE;
			} catch (JSONException | IOException e) {
				state = StoreState.FAILED;
				throw e instanceof IOException ? (IOException)e : new IOException(e);
			}
		}

		private static String[] strings(JSONArray array) throws JSONException {
			String[] result = new String[array.length()];
			for (int i = 0; i < result.length; i++) {
				result[i] = array.getString(i);
			}
			return result;
		}
	}
}
