/*
 * onStartCommand turns each action into a playback step. A PLAY naming a playlist the service
 * doesn't hold is parked in pendingPlaylistId while the load intent runs, and the static
 * onPlaylistLoaded then plays it. play picks a data source, sets Preparing and calls prepareAsync;
 * onPrepared starts the track and sets Playing; onCompletion asks the playlist for the next index;
 * onError and setup failures go through fail. Each state change is copied into the playlist and
 * sent as STATE_CHANGED.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

// Plays the tracks of a playlist with MediaPlayer: an asset under the playlist's folder, a file in
// the audio cache, or else the uri itself as a stream. Every change is broadcast locally.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * The names of these constants are sent as strings in the STATE extra of STATE_CHANGED.
	 */
	public enum PlaybackState {Preparing, Playing, Paused, Stopped}

	private static final String PREFIX = "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	// The cache file that the activity switches the cache service to.
	private static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * The static callbacks post here, so they touch the service's fields on the main thread, where
	 * onStartCommand also runs.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Lets the static callbacks reach the running service without keeping it alive.
	 */
	private static WeakReference<AudioService> instance = new WeakReference<>(null);

	/**
	 * Goes up when a different playlist object is set and when the held playlist is expanded, so a
	 * reader that keeps the last value it saw can tell that the playlist changed.
	 */
	public int playlistChangeCount;
	private boolean playlistChanged;
	private Playlist playlist;
	private MediaPlayer player;
	private boolean prepared;
	private boolean streaming;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	// A PLAY for a playlist this service does not hold waits here until the manager loads it.
	private String pendingPlaylistId;
	/**
	 * -1 while no PLAY is waiting.
	 */
	private int pendingTrackIndex = -1;
	private LocalBroadcastManager broadcaster;

	// Called by the playlist manager, on its worker thread, with each playlist it loads.
	public static void onPlaylistLoaded(final Playlist loaded) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance.get();
				if (service != null && service.pendingPlaylistId != null &&
						service.pendingPlaylistId.equals(loaded.id)) {
					int index = service.pendingTrackIndex;
					service.pendingPlaylistId = null;
					service.pendingTrackIndex = -1;
					service.setPlaylist(loaded);
					service.play(index);
				}
			}
		});
	}

	// Called by the playlist manager when it has expanded a playlist; the one held here is then
	// out of date.
	public static void onPlaylistExpanded(final Playlist expanded) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance.get();
				// Only an expansion of the playlist held here counts; other playlists are ignored.
				if (service != null && expanded.isSamePlaylist(service.playlist)) {
					service.playlistChangeCount++;
					service.setPlaylistChanged(true);
				}
			}
		});
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist newPlaylist) {
		// Setting the same object again leaves the count unchanged.
		if (newPlaylist != playlist) {
			playlist = newPlaylist;
			playlistChangeCount++;
		}
	}

	public void setPlaylistChanged(boolean changed) {
		playlistChanged = changed;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return currentItem != null && state != PlaybackState.Stopped ? currentItem.title : "";
	}

	public int getCurrentPosition() {
		// Gives -1 before onPrepared and after a release; the prepared check keeps a null player
		// from being touched.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if (prepared) {
			player.seekTo(millis);
			Intent intent = broadcastIntent("POSITION_CHANGED");
			intent.putExtra(PREFIX + "extra.SEEK_POSITION", millis);
			broadcaster.sendBroadcast(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// The playlist's mode wins; the field only answers while no playlist is held.
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = new WeakReference<>(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Clears the reference only if a newer instance hasn't already replaced it.
		if (instance.get() == this) {
			instance = new WeakReference<>(null);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// With no index extra, PLAY uses the playlist's current index, or 0 when no playlist
			// is held.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
					playlist != null ? playlist.getCurrentIndex() : 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The playlist is loaded first; onPlaylistLoaded then plays the track.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						// Clearing the id means a later load of that playlist won't start
						// playback.
						pendingPlaylistId = null;
					}
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// PAUSE only acts while Playing; during Preparing it is ignored.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				play(playlist.previous());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				play(playlist.next(Playlist.AdvanceReason.MANUAL));
			}
		}
		return START_NOT_STICKY;
	}

	// PLAY on the paused current track resumes it; any other track is prepared from the start.
	private void play(int index) {
		// An invalid index or a missing playlist leaves the state as it is and broadcasts nothing.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		// Resuming needs all four: paused, prepared, the same index and an equal item; otherwise
		// the track starts again from the beginning.
		if (state == PlaybackState.Paused && prepared && playlist.isCurrentIndex(index) &&
				item.equals(currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// The old player is released before the new one is built, so only one MediaPlayer is ever
		// held.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			streaming = false;
			AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
			if (item.isAsset()) {
				String folder = playlist.folder;
				// For example, folder "sounds" and uri "bell.mp3" open the asset
				// "sounds/bell.mp3"; an empty folder opens "bell.mp3".
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
						descriptor.getLength());
				// MediaPlayer keeps its own reference, so the descriptor can be closed once
				// setDataSource returns.
				descriptor.close();
			} else if (cache != null && cache.isCached(item.uri) &&
					new File(cache.getFilePath(item.uri)).exists()) {
				player.setDataSource(cache.getFilePath(item.uri));
			} else {
				streaming = true;
				player.setDataSource(item.uri);
			}
			// These broadcasts go out before prepareAsync, so listeners see Preparing and the new
			// track before onPrepared sends Playing.
			setState(PlaybackState.Preparing);
			broadcaster.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
			Intent textIntent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
			textIntent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
			broadcaster.sendBroadcast(textIntent);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Errors while setting the source, such as a missing asset, end in stop and an ERROR
			// broadcast.
			fail();
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void fail() {
		// The message is built before stop; it names the current track's title, or uses an empty
		// title when no track is set.
		String message = getString(R.string.error_playing_track,
				currentItem != null ? currentItem.title : "");
		stop();
		Intent intent = broadcastIntent("ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		broadcaster.sendBroadcast(intent);
	}

	private void releasePlayer() {
		// prepared is cleared first, so the position and duration getters stop touching the player
		// before it is released.
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent intent = broadcastIntent("STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		// This service always reports player type 0.
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
		broadcaster.sendBroadcast(intent);
	}

	private static Intent broadcastIntent(String name) {
		// For example, "STATE_CHANGED" becomes the action PREFIX + "broadcast.STATE_CHANGED".
		Intent intent = new Intent(PREFIX + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	// At a track's end the playlist names the next track by its repeat and shuffle modes, or -1
	// to stop.
	@Override
	public void onCompletion(MediaPlayer mp) {
		// With no playlist held, the track's end simply stops playback.
		int next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
		if (next == -1) {
			stop();
		} else {
			play(next);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and move on to the next track.
		return true;
	}
}
