/*
 * Runs an audio player screen: a RecyclerView playlist, play and skip requests sent to a bound
 * AudioService, download state kept in step with a bound AudioCacheService, and actions to set a
 * track as ringtone, notification or alarm sound, share it or show its details. The playlist comes
 * from string-array resources, or, when Playlist.isExpandable is true, from
 * Audio464474_PlaylistManager through load and expand intents answered by local broadcasts.
 * Activity and service each hold a Playlist, and the connection callback, updateServicePlaylist
 * and the receivers reconcile the two. onStart binds both services and registers three receivers;
 * onStop saves, unbinds and unregisters them again.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the player controls and its own item-click and
 * context-menu callback for PlaylistAdapter. In each context menu item, the group id selects the
 * action and the item id carries the track index, and onContextItemSelected decodes both.
 */
public class Audio464474 extends AndromoActivity
		implements View.OnClickListener,
				   PlaylistAdapter.ItemClickListener,
				   PlaylistAdapter.ContextMenuCreator
{
	/**
	 * Keys for the instance-state Bundle: onSaveInstanceState writes them and onCreate reads them
	 * back, so a key renamed on one side alone silently loses that value after recreation.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	/**
	 * LIST_INDEX_KEY, PLAYER_STATE_KEY and CURRENT_TRACK_KEY go into the per-activity preferences
	 * from getPreferences, not into the shared player preferences file.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	/**
	 * Shuffle and repeat modes are stored by enum name and read back with valueOf, so renaming an
	 * enum constant makes a previously stored value fail to parse.
	 */
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Ids for the managed dialogs: onCreateDialog builds each once and onPrepareDialog refills it
	 * every time showDialog is called.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	// Context menu group ids
	private static final int RINGTONE_MENU_ITEM = 1;
	private static final int NOTIFICATION_SOUND_MENU_ITEM = 2;
	private static final int ALARM_SOUND_MENU_ITEM = 3;
	private static final int SHARE_MENU_ITEM = 4;
	private static final int TRACK_INFO_MENU_ITEM = 6;
	private static final int DOWNLOAD_AND_PLAY_MENU_ITEM = 11;
	private static final int DOWNLOAD_MENU_ITEM = 12;
	private static final int CANCEL_DOWNLOAD_MENU_ITEM = 13;
	private static final int PLAY_MENU_ITEM = 14;
	private static final int PLAY_QUEUED_MENU_ITEM = 15;
	private static final int PAUSE_MENU_ITEM = 16;
	private static final int STOP_MENU_ITEM = 17;
	private static final int REWIND_MENU_ITEM = 18;
	private static final int DELETE_MENU_ITEM = 19;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and continues
	 * the pending set-as-sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Permission request codes
	private static final int RINGTONE_REQUEST = 1;
	/**
	 * These share the values 1 to 3 with the first three menu group ids, but they are only
	 * compared against permission and write-settings callbacks, never against menu groups.
	 */
	private static final int NOTIFICATION_SOUND_REQUEST = 2;
	private static final int ALARM_SOUND_REQUEST = 3;

	// Sound types passed to SetRingtoneService
	private static final int RINGTONE_TYPE = RingtoneManager.TYPE_RINGTONE;
	private static final int NOTIFICATION_SOUND_TYPE = RingtoneManager.TYPE_NOTIFICATION;
	private static final int ALARM_SOUND_TYPE = RingtoneManager.TYPE_ALARM;

	/**
	 * Extra key under which a PendingIntent that reloads the saved playlist is attached to a
	 * queued play request, so the service can load the playlist after a download finishes.
	 */
	private static final String PLAYLIST_LOAD_INTENT_KEY = "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT";
	/**
	 * The same file name is used for load, save and expand requests, so all three operate on one
	 * saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio464474_playlist.json";
	private static final String SHARE_TYPE = "text/plain";

	private static boolean initialized = true;
	/**
	 * Static, so one resolver is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

	/**
	 * Position of this class in the activity_000_classes array, found in onCreate; it stays -1
	 * when the class is not listed and is used to look up a fallback title for shared text.
	 */
	int activityIndex = -1;

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the URI of the last live stream whose status lookup came back empty, so a repeat
	 * request for that stream skips the network; volatile because a task callback writes it.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; it is consumed once, by
	 * the service connection or by the first playlist adapter update, whichever can act first.
	 */
	private boolean startPlaybackOnLoad;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi pendingCacheLoad;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * A set-as-sound request is carried across the permission dialogs, the write-settings screen
	 * and the permission callback in these two fields; -1 in either means nothing is pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Placeholder tints, replaced by applyThemeColors from onCreate and again from
	 * onToolbarSwatchReady.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound turns true only when the connection callback runs, while bindRequested turns
	 * true as soon as bindService is called; together they stop a second bind and tell onStop that
	 * an unbind is due.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneOptionEnabled = true;
	private boolean notificationOptionEnabled = true;
	private boolean alarmOptionEnabled = true;
	private boolean shareOptionEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean currentTimeVisible = false;
	/**
	 * Created during construction on the main thread, so runnables posted from task callbacks run
	 * on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no automatic start.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Bridges the bound AudioService into the activity: it reconciles the two Playlist objects,
	 * then starts any pending automatic playback.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is this program's LocalBinder, and the service instance is taken from its
			// reference, which is why later code still checks audioService for null.
			audioService = (AudioService)((LocalBinder)service).serviceReference.get();
			serviceBound = true;

			updateProgressUi();

			// A paused track of this playlist makes the elapsed time blink, matching what the
			// Paused broadcast does while the activity is running.
			if (audioService != null && isPlayingPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				blinkCurrentTime();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without tracks simply takes the activity's playlist; the change
				// counter and flag are reset so the hand-over is not reported back as a user
				// change.
				if (servicePlaylist == null || servicePlaylist.getTrackCount() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playlistChangeCount = 0;
					audioService.setPlaylistChanged(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playlistChangeCount = 0;
					audioService.setPlaylistChanged(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A requested track wins over the start-at-first-track default; both flags are
				// cleared so a later reconnect does not start playback again. Unlike
				// updatePlaylistAdapter, this path does not check the service's state first.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackOnLoad = false;
				} else if (startPlaybackOnLoad) {
					playTrack(0);
					startPlaybackOnLoad = false;
				}
			}
			// The icons are refreshed here because the mode fallbacks can now read the playlist or
			// the service.
			updateShuffleIcon(getShuffleModeOrDefault());
			updateRepeatIcon(getRepeatModeOrDefault());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Points the bound AudioCacheService at the shared cache file, asks for this activity's own
	 * cache file to be merged in, and then starts a CacheSyncTask over the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();

			cacheServiceBound = true;

			// Switch the cache service over to the shared cache file.
			// Moves the bound cache service onto the shared file. A cache already open under
			// another name is saved before it is unloaded, so its entries are written out before
			// the switch. A cache held without a file name is loaded with the second argument
			// true. No cache at all loads the file fresh.
			String cacheFilename = "audio_cache.dat";
			if (cacheFilename.length() > 0) {
				if (audioCacheService.cache != null) {
					if (!cacheFilename.equals(audioCacheService.currentFilename)) {
						if (audioCacheService.currentFilename == null ||
								audioCacheService.currentFilename.length() <= 0) {
							audioCacheService.selectCache(cacheFilename, true);
						} else {
							audioCacheService.startSave(audioCacheService.currentFilename);
							audioCacheService.unload(audioCacheService.currentFilename);
							audioCacheService.selectCache(cacheFilename, false);
						}
					}
				} else {
					audioCacheService.selectCache(cacheFilename, false);
				}
			}

			// Merge this activity's own cache file into the shared one.
			// Asks AudioCacheLoader to fold this activity's own cache file into the shared one.
			// wasMerged limits this to one request per file. The file currently open as the active
			// cache is never passed, so the active cache is not merged into itself.
			String legacyFilename = "Audio464474_cache.dat";
			if (legacyFilename.length() > 0 &&
					!AudioCacheService.isNotFound(audioCacheService, legacyFilename) &&
					!legacyFilename.equals(audioCacheService.currentFilename)) {
				Intent loaderIntent = new Intent(audioCacheService, AudioCacheLoader.class);
				loaderIntent.putExtra(
						"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
						legacyFilename);
				loaderIntent.putExtra(
						"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",
						true);
				audioCacheService.startService(loaderIntent);
			}

			// The sync task starts only after the cache file is selected, so its lookups run
			// against the shared cache; each new connection starts a new task, and onStop cancels
			// the running one.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio464474.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing pendingCacheLoad here keeps a request from outliving the service it was
			// meant for.
			cacheServiceBound = false;
			pendingCacheLoad = null;
		}
	};

	/**
	 * Each tick shows or hides the elapsed-time label and flips currentTimeVisible, so the label
	 * alternates: with the flag false, the first tick hides the label and sets the flag, and the
	 * next tick shows it again. blinkCurrentTime starts the ticks and stopCurrentTimeBlink ends
	 * them.
	 */
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(currentTimeVisible ?
							View.VISIBLE : View.INVISIBLE);
				currentTimeVisible = !currentTimeVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while playing and moves the seek bar and elapsed-time label;
	 * a position of -1 means unknown and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// onStop nulls seekBar, so a queued run after the activity stops returns here and the
			// chain ends.
			if (audioService == null || seekBar == null) {
				return;
			}

			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			// The next run is scheduled only while playing, so pausing or stopping ends the chain;
			// updateProgressUi starts it again.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Builds the text to share for a track: the title, then album, artist and year in parentheses
	 * with the empty ones left out, then the URI when the track allows it, all wrapped in the
	 * listening_to string. Example: title Song, no album, artist A, year 1999 gives "Song (A,
	 * 1999)".
	 */
	private String formatTrackLabel(AudioItem track) {
		String trackLabel = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Separators are placed only between parts that exist, so no empty part ever
				// leaves a stray comma.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}
				// The URI is appended only on the titled branch; an untitled track uses its URI
				// alone as the label.
				if (track.shouldShareUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += track.uri;
				}
				trackLabel = title;
			} else {
				title = track.uri;
				if (title != null && title.length() > 0) {
					trackLabel = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Makes sure storage can be written before a track is set as a sound. Without the permission
	 * it shows a rationale dialog or asks the system directly, and the answer arrives in
	 * onRequestPermissionsResult under the same request code. With the permission it sets the
	 * sound at once and clears the pending fields.
	 */
	private void requestStoragePermissionAndSet(int permissionRequestCode,
			int index) {
		pendingPermissionCode = permissionRequestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(Audio464474.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					Audio464474.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				android.content.DialogInterface.OnClickListener
						confirmationButtonClicked = new DialogInterface.
								OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The listener runs after this method has returned, so it reads
								// the request code from the pending field instead of the
								// parameter.
								ActivityCompat.requestPermissions(
										Audio464474.this,
										new String[]{Manifest.permission.
												WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							// Declining, or any button other than OK, drops the pending request so
							// a later callback cannot act on it.
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				android.content.DialogInterface.OnCancelListener
						confirmationDialogCanceled = new DialogInterface.
								OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						confirmationButtonClicked,
						confirmationDialogCanceled);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
			return;
		}
		// Codes other than the three request codes set nothing, but still clear the pending fields
		// below.
		switch (permissionRequestCode) {
			case RINGTONE_REQUEST:
				setTrackAsSound(pendingTrackIndex, RINGTONE_TYPE);
				break;
			case NOTIFICATION_SOUND_REQUEST:
				setTrackAsSound(pendingTrackIndex, NOTIFICATION_SOUND_TYPE);
				break;
			case ALARM_SOUND_REQUEST:
				setTrackAsSound(pendingTrackIndex, ALARM_SOUND_TYPE);
				break;
		}

		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file. The outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
	 * PlaylistManagerReceiver expand the playlist from resources instead.
	 */
	private void loadPlaylist(long maxAgeMilliSeconds) {
		Intent loadIntent = new Intent(
				"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.Audio464474.PlaylistManager.action.LOAD",
				null, this,
				Audio464474_PlaylistManager.class);
		loadIntent.putExtra(
				"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		loadIntent.putExtra(
				"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSeconds);
		startService(loadIntent);
	}

	/**
	 * Final step of a track-info request and possibly called from a task callback. It clears the
	 * task and item right away so the progress dialog's cancel handler no longer targets a
	 * finished task, then posts the UI work to the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStatus status) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			// On the UI thread the progress dialog is removed, the fields that onPrepareDialog
			// reads are filled, and the info dialog is shown.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String metadata = "";
					// A null status, or one identical to StreamStatus.empty(), means no stream
					// details: the dialog then shows only the item's own fields and an empty
					// stream section.
					if (status != null && status != StreamStatus.empty()) {
						String newline = System.getProperty("line.separator");

						// A live song title is placed under the track title after a blank line.
						if (status.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline +
									status.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A nonzero statusCode is shown as online, zero as offline.
						metadata = getString(status.statusCode != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						metadata += newline;
						metadata += getString(
								R.string.metadata_current_listeners,
								status.currentListeners, status.uniqueListeners);
						metadata += newline;
						metadata += getString(
								R.string.metadata_peak_listeners, status.peakListeners);
						metadata += newline;
						metadata += getString(
								R.string.metadata_max_listeners, status.maxListeners);
						metadata += newline;
						metadata += getString(R.string.metadata_bitrate,
								status.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = metadata;
					trackInfoArtist = item.artist;
					trackInfoAlbum = item.album;
					trackInfoYear = item.year;
					trackInfoDescription = item.description;
					// The scroll offset restarts at the top for new info; only onSaveInstanceState
					// records another value, for a dialog restored after recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Redraws the shuffle button: SEQUENTIAL sets the plain icon in the inactive tint, SHUFFLE
	 * keeps the drawable and uses the active tint, and any other value falls back to the plain
	 * inactive look.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorShuffle = findViewById(
				R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					indicatorShuffle.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
	 * icon, stores the mode in the player preferences and optionally shows a toast. A new SHUFFLE
	 * mode reshuffles the activity's order each time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ?
				audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Reuse the activity's shuffle order when it fits the service playlist.
				boolean orderCopied = false;
				// The activity's order is copied when its length matches the service's tracks, or
				// when the service has no tracks. Example: an order of 10 entries and a service
				// playlist of 10 items is copied; with 12 service items the service shuffles on
				// its own, so the two orders differ.
				if (playlist != null) {
					if (playlist.shuffleOrder != null &&
							(servicePlaylist.items == null ||
							servicePlaylist.items.size() == 0 ||
							playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
						servicePlaylist.shuffleOrder =
								new ArrayList<>(playlist.shuffleOrder);
						orderCopied = true;
					}
				}
				if (!orderCopied) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_KEY,
						shuffleMode.name());
				// commit writes synchronously, so a getSavedShuffleMode call right after this
				// already returns the new mode.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Redraws the repeat button: OFF shows the plain icon in the inactive tint, ONE_TRACK shows
	 * the repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicatorRepeat = findViewById(
				R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					indicatorRepeat.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this,
							R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					indicatorRepeat.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a repeat mode to the service and the activity's playlist, redraws the icon and
	 * stores the mode, the same way setShuffleMode does for shuffle.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the button constant it is handed;
	 * dismissing with back or an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Exactly one of play and pause is visible. The pause button shows only when the caller says
	 * playing and the service is on this activity's playlist, so playback of another playlist
	 * leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks that a cached file still exists on disk under the cache service's path for the given
	 * name; a null or empty name, or an unbound cache service, counts as not available.
	 * CacheSyncTask calls it off the UI thread.
	 */
	private boolean isCacheFileAvailable(String cacheFilename) {
		return audioCacheService != null && cacheFilename != null &&
				cacheFilename.length() > 0 &&
				new File(audioCacheService.getCacheFilePath(cacheFilename)).exists();
	}

	/**
	 * True when the URI differs from the last stream whose lookup returned no status; a null URI
	 * gives false.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * On API 23 and later, writing system settings needs the user to switch it on in a settings
	 * screen. This records the pending request and asks first; OK opens the screen for this
	 * package, and onActivityResult resumes with the storage permission step.
	 */
	private void requestWriteSettingsAndSet(final int id, final int index) {
		pendingPermissionCode = id;
		pendingTrackIndex = index;
		android.content.DialogInterface.OnClickListener
				confirmationButtonClicked = new DialogInterface.
				OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open directly on this app's
						// entry.
						intent.setData(Uri.parse(
								"package:com.Valvifen.Sounds.Notification.Effects.Music.Ringtones"));
						startActivityForResult(intent,
								REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		android.content.DialogInterface.OnCancelListener
				confirmationDialogCanceled = new DialogInterface.
				OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				confirmationButtonClicked,
				confirmationDialogCanceled);
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping the service's current
	 * track selected in it. When the service holds a different playlist that the new one does not
	 * match, the method returns and leaves the service alone.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.getVersion();
				boolean match = true;
				// The same object counts as a match at once; otherwise every listed field has to
				// be equal for the activity's playlist to count as the one the service holds.
				if (playlist != servicePlaylist) {
					if (playlist != null) {
						if (!ObjectUtils.equals(servicePlaylist.source, playlist.source) ||
								!ObjectUtils.equals(servicePlaylist.id, playlist.id) ||
								!ObjectUtils.equals(servicePlaylist.title, playlist.title) ||
								!ObjectUtils.equals(servicePlaylist.folder, playlist.folder) ||
								!ObjectUtils.equals(servicePlaylist.shuffleMode, playlist.shuffleMode) ||
								!ObjectUtils.equals(servicePlaylist.position, playlist.position) ||
								!ObjectUtils.equals(servicePlaylist.repeatMode, playlist.repeatMode) ||
								!ObjectUtils.equals(servicePlaylist.ownerClassName, playlist.ownerClassName) ||
								!ObjectUtils.equals(servicePlaylist.items, playlist.items) ||
								!ObjectUtils.equals(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
							match = false;
						}
					} else {
						match = false;
					}
				}
				if (!match) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the track the service is playing selected in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it points at the item actually
					// playing. Otherwise the item is looked up in the new playlist by equality,
					// then by URI ignoring case: a playing a.mp3 matches a new item stored as
					// A.MP3.
					if (index == -1 || !AudioItem.matches(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem serviceAudioItem = audioService.getCurrentItem();
						index = -1;
						if (serviceAudioItem != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (serviceAudioItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String serviceUri = serviceAudioItem.uri;
								if (newPlaylist.items != null && serviceUri != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (serviceUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// With no match the new playlist keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new playlist so the adapter
				// draws the right state before any broadcast arrives.
				newPlaylist.playbackState = audioService.getState();
			}
			// A service without a playlist skips the matching above and takes the new one
			// directly.
			audioService.setPlaylist(newPlaylist);
			audioService.playlistChangeCount = 0;
		}
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace the text instead of queuing a row of
	 * messages.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Sets the control tints. With -1 the active colour comes from the toolbar theme's title
	 * colour and stays unchanged when no toolbar theme is set; otherwise the given colour is used.
	 * The inactive colour is the theme's subtitle colour, or the active colour with no theme.
	 */
	private void applyThemeColors(int fallbackColor) {
		if (fallbackColor == -1) {
			int theme = ThemeUtils.getThemeAttrResId(this,
					R.attr.toolbar_theme);
			if (theme != 0) {
				fallbackColor = ThemeUtils.getTitleColor(
						ThemeUtils.resolveTheme(this, theme));
				activeColor = fallbackColor;
			}
		} else {
			activeColor = fallbackColor;
		}
		inactiveColor = activeColor;
		int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSubtitleColor(
					ThemeUtils.resolveTheme(this, theme), activeColor);
		}
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat both start in the inactive tint here, so updateShuffleIcon and
		// updateRepeatIcon must run afterwards for an active mode to show.
		ImageView indicatorShuffle = findViewById(
				R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = findViewById(
				R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order for mounted storage, a playlist, a valid index, a track that is not a live
	 * stream, and telephony when a ringtone is requested, showing a toast and stopping at the
	 * first failure. Then SetRingtoneService receives the track, the playlist's folder and the
	 * sound type.
	 */
	private void setTrackAsSound(int index, final int soundTypeId) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundTypeId)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem track = playlist.isValidIndex(index) ?
				playlist.getItem(index) : null;
		if (track == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (track.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getSoundTypeName(soundTypeId)), Toast.LENGTH_LONG).show();
			return;
		}
		// Only ringtones need a phone radio; notification and alarm sounds are still allowed on
		// devices without one.
		if (!hasTelephony() && soundTypeId == RINGTONE_TYPE) {
			Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
			return;
		}
		Intent setRingtoneIntent = new Intent(this,
				SetRingtoneService.class);
		setRingtoneIntent.putExtra(
				"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM",
				track);
		setRingtoneIntent.putExtra(
				"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		setRingtoneIntent.putExtra(
				"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE",
				soundTypeId);
		startService(setRingtoneIntent);
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Selects a track and asks the service to play it by index. The selection changes even when
	 * the service is not bound; the service itself is contacted only when both it and the adapter
	 * item exist.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item is read through the adapter, so this needs an adapter already set on the list,
		// as updatePlaylistAdapter does.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ?
				(AudioItem)adapter.getItem(index) : null;
		if (audioItem == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playlistChangeCount = 0;
		audioService.setPlaylistChanged(false);
		Intent startIntent = new Intent(
				audioService.getPlayAction(),
				null, this,
				audioService.getClass());
		startIntent.putExtra(
				"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
				index);
		startService(startIntent);
		// Clearing titleView makes the next setTrackTitle look the view up again.
		titleView = null;
		// When not yet bound, the play intent doubles as the bind intent, and the connection
		// callback then refreshes the progress UI.
		if (!serviceBound) {
			bindRequested = true;
			bindService(startIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			updateProgressUi();
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types used here to display names; any other value throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String getSoundTypeName(int soundType) {
		int resourceId = 0;
		switch (soundType) {
			case RINGTONE_TYPE:
				resourceId = R.string.ringtone;
				break;
			case NOTIFICATION_SOUND_TYPE:
				resourceId = R.string.notification_sound;
				break;
			case ALARM_SOUND_TYPE:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resourceId);
	}

	/**
	 * Also stores the text in statusText, which is saved across recreation and compared with the
	 * no_track string to decide whether a later title may replace it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track string arrays and save it
	 * afterwards. A playlist carrying only name, source, modes and owner is published first; the
	 * result comes back as PLAYLIST_EXPANDED or as an ERROR broadcast, both of which stop the
	 * refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.Audio464474.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio464474_PlaylistManager.class);
		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.name = "Audio464474/playlist_0";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleModeOrDefault();
		builder.repeatMode = getRepeatModeOrDefault();
		builder.ownerClassName = getClass().getName();
		Audio464474_PlaylistManager.setCurrentPlaylist(
				builder.build());
		// Resource ids rather than arrays are sent, so the manager reads the arrays itself.
		expandIntent.putExtra(
				"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio464474_track_files);
		expandIntent.putExtra(
				"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio464474_track_titles);
		expandIntent.putExtra(
				"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio464474_track_descriptions);
		expandIntent.putExtra(
				"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio464474_track_types);
		expandIntent.putExtra(
				"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		expandIntent.putExtra(
				"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Puts the current playlist into the list, restores the scroll position, and then consumes any
	 * pending automatic playback.
	 */
	private void updatePlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as stopped, or paused on a different playlist: a paused track of this same
				// playlist is left for the user to resume. Example: paused here with autoPlayTrack
				// 2 plays nothing but still clears the request.
				if (audioService.isStopped() ||
						audioService.isPaused() && !playlistsMatch) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!startPlaybackOnLoad) {
					return;
				}
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !playlistsMatch) {
					playTrack(0);
				}
			}
			// Cleared whether or not playback started, so only the first load with a bound service
			// decides.
			startPlaybackOnLoad = false;
		}
	}

	/**
	 * Player modes live in this named file, apart from the per-activity preferences used for the
	 * list position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences(
				"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The saved mode normally wins, because getSavedRepeatMode returns null only when no
	 * preferences object is available; only then does the playlist, the service or OFF decide.
	 * getShuffleModeOrDefault below follows the same order with SEQUENTIAL last.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleModeOrDefault() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * With nothing stored the default name OFF is parsed; a stored name that is not a constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString(REPEAT_MODE_KEY,
							Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString(SHUFFLE_MODE_KEY,
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, or to the top when nothing
	 * was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, together with the
	 * playlist's playback state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, listIndex);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Central test for whether the service is working on this activity's playlist; it gates
	 * progress updates, the broadcast receiver and the skip buttons.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 this permission is granted at install, so it is reported as present.
	 */
	private boolean canWriteSystemSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is taken as having telephony; only PHONE_TYPE_NONE counts as
		// no phone.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Schedules the first tick after one interval; the running flag prevents a second tick chain
	 * that would double the blink rate.
	 */
	private void blinkCurrentTime() {
		if (titleBlinker != null) {
			if (!titleBlinker.running) {
				titleBlinker.handler.postDelayed(titleBlinker.tick, titleBlinker.intervalMillis);
				titleBlinker.running = true;
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	/**
	 * With the refresh item present, its action view becomes the progress layout; otherwise
	 * startProgressWhenReady is set so onCreateOptionsMenu starts it once the item exists.
	 */
	private void startRefreshAnimation() {
		boolean needStart = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			needStart = false;
		}
		startProgressWhenReady = needStart;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Brings the seek bar, times, title and play or pause buttons in line with the service. The
	 * seek bar is looked up on every call because onStop clears it.
	 */
	private void updateProgressUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when none is set yet or it still reads no_track, so a
				// status or error message already shown is kept.
				if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				// An unknown duration of -1 shows as 0:00.
				int totalTime = audioService.getDuration();
				setTotalTimeText(
						(totalTime != -1) ?
						TimeFormatter.format(totalTime) :
						"0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Only user drags seek, and only while this playlist is the one playing; otherwise the
			// drag just moves the time label.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// Without this playlist playing, everything resets to the empty state and the list is
			// redrawn so no row keeps a playing marker.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopCurrentTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Publishes the activity's playlist through setCurrentPlaylist before sending the save request
	 * for PLAYLIST_FILENAME.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.Audio464474.PlaylistManager.action.SAVE",
				null,
				this,
				Audio464474_PlaylistManager.class);
		saveIntent.putExtra(
				"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio464474_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Stops the blinking and leaves the current time visible.
	private void stopCurrentTimeBlink() {
		// Without a time view there is nothing to blink, so the ticks are not stopped here either.
		if (titleBlinker == null || currentTimeView == null) {
			return;
		}
		titleBlinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Negative indices are ignored; any other index starts that track.
	 */
	@Override
	public void onPlaylistItemSelected(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the track context menu; each action's group id and the track index as item id let
	 * onContextItemSelected find both. The ringtone entry is offered only on devices with a phone.
	 */
	@Override
	public void onPlaylistContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem track = playlist.getItem(index);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(TRACK_INFO_MENU_ITEM, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneOptionEnabled && hasTelephony()) {
				menu.add(RINGTONE_MENU_ITEM, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationOptionEnabled) {
				menu.add(NOTIFICATION_SOUND_MENU_ITEM, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmOptionEnabled) {
				menu.add(ALARM_SOUND_MENU_ITEM, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareOptionEnabled) {
				menu.add(SHARE_MENU_ITEM, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio464474_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Reads the same array onCreate scans to find activityIndex.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The grant is checked again with canWrite instead of reading resultCode; when granted, the
	 * pending request moves on to the storage-permission step, otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent resultData)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSystemSettings()) {
				if (pendingPermissionCode != -1 &&
						pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(
							pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player controls; play, pause and stop need a bound service and do nothing
	 * without one.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int viewId = v.getId();

		switch (viewId) {
			case R.id.play:
				if (audioService == null) {
					break;
				}
				// Play hands the activity's playlist to the service and plays its current index,
				// or index 0 with no playlist.
				audioService.setPlaylist(playlist);
				audioService.playlistChangeCount = 0;
				Intent startIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				startIntent.putExtra(
						"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra(
						"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
						0);
				startService(startIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.pause:
				if (audioService == null) {
					break;
				}
				startService(new Intent(
						audioService.getPauseAction(),
						null, this,
						audioService.getClass()));
				break;
			case R.id.stop:
				if (audioService == null) {
					break;
				}
				startService(new Intent(
						audioService.getStopAction(),
						null, this,
						audioService.getClass()));
				break;
			// Previous and next go through the service while it plays this playlist; otherwise
			// they only move the local selection and redraw the list.
			case R.id.prev:
				if (isPlayingPlaylist()) {
					startService(new Intent(
							audioService.getPreviousAction(),
							null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingPlaylist()) {
					startService(new Intent(
							audioService.getNextAction(),
							null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			// Toggles between the two shuffle modes; any mode other than SEQUENTIAL switches back
			// to SEQUENTIAL.
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode,
							getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode,
								getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	/**
	 * The item id is the track index and the group id the action; an id of -1 is passed to the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case RINGTONE_MENU_ITEM:
				if (ringtoneOptionEnabled) {
					// The three set-as-sound actions first need write-settings access, then the
					// storage permission, and only then call setTrackAsSound.
					if (canWriteSystemSettings()) {
						requestStoragePermissionAndSet(RINGTONE_REQUEST, id);
					} else {
						requestWriteSettingsAndSet(RINGTONE_REQUEST, id);
					}
				}
				break;
			case NOTIFICATION_SOUND_MENU_ITEM:
				if (notificationOptionEnabled) {
					if (canWriteSystemSettings()) {
						requestStoragePermissionAndSet(NOTIFICATION_SOUND_REQUEST, id);
					} else {
						requestWriteSettingsAndSet(NOTIFICATION_SOUND_REQUEST, id);
					}
				}
				break;
			case ALARM_SOUND_MENU_ITEM:
				if (alarmOptionEnabled) {
					if (canWriteSystemSettings()) {
						requestStoragePermissionAndSet(ALARM_SOUND_REQUEST, id);
					} else {
						requestWriteSettingsAndSet(ALARM_SOUND_REQUEST, id);
					}
				}
				break;
			case SHARE_MENU_ITEM:
				if (shareOptionEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							String trackLabel = formatTrackLabel(track);
							// Falls back to the activity's title when the track label is empty.
							if (trackLabel.length() == 0) {
								trackLabel = getString(R.string.listening_to,
										ActivityTitles.getTitle(this,
												activityIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType(SHARE_TYPE);
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case TRACK_INFO_MENU_ITEM:
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null) {
						trackInfoItem = track;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			// Download-and-play queues a remote, non-live track with a PendingIntent that later
			// asks AudioService to play it. The intent carries the index, playlist id, manager
			// prefix, title and a nested PendingIntent that reloads the saved playlist.
			case DOWNLOAD_AND_PLAY_MENU_ITEM:
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null && track.isRemote() &&
							!track.type.isLiveStream()) {
						// Both PendingIntents take fresh codes from RequestCodes.next, so they are
						// not matched with earlier PendingIntents that share a request code.
						int requestCode = RequestCodes.next();
						String title = track.title;
						Intent playQueuedIntent = new Intent(
								"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY",
								null, this, AudioService.class);
						playQueuedIntent.putExtra(
								"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
								id);
						playQueuedIntent.putExtra(
								"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
								0);
						if (playlist != null) {
							playQueuedIntent.putExtra(
									"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID",
									playlist.id);
						}
						playQueuedIntent.putExtra(
								"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
								Audio464474_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) {
							playQueuedIntent.putExtra(
									"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE",
									title);
						}
						Intent loadIntent = Audio464474_PlaylistManager.createLoadIntent(
								this, PLAYLIST_FILENAME);
						playQueuedIntent.putExtra(PLAYLIST_LOAD_INTENT_KEY,
								PendingIntent.getService(
										this, RequestCodes.next(),
										loadIntent, 0));
						PendingIntent playIntent = PendingIntent.getService(this,
								requestCode, playQueuedIntent, 0);
						if (playIntent != null) {
							// A bound cache service queues the download directly; otherwise the
							// same request goes out as a DOWNLOAD intent with autoplay turned on.
							if (audioCacheService != null) {
								audioCacheService.queueDownload(track.uri,
										false, true, playIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
										track.uri);
								downloadIntent.putExtra(
										"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
										playIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case DOWNLOAD_MENU_ITEM:
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null && track.isRemote() &&
							!track.type.isLiveStream()) {
						// Plain download works the same way but without autoplay.
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent(
									"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
									track.uri);
							downloadIntent.putExtra(
									"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(track.uri);
						}
					}
				}
				break;
			// A cancel is sent only for entries still queued or downloading, and names the URI,
			// the current time and the active cache file.
			case CANCEL_DOWNLOAD_MENU_ITEM:
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null) {
						String uri = track.uri;
						if (audioCacheService.cache != null && uri != null &&
								uri.length() > 0) {
							CacheItem.State status = audioCacheService.cache.getState(uri);
							if (status == CacheItem.State.QUEUED ||
									status == CacheItem.State.DOWNLOADING) {
								Intent cancelIntent = new Intent(
										"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL",
										null, audioCacheService.getApplicationContext(),
										FileDownloader.class);
								cancelIntent.putExtra(
										"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
										uri);
								cancelIntent.putExtra(
										"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
										System.currentTimeMillis());
								cancelIntent.putExtra(
										"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
										audioCacheService.currentFilename);
								audioCacheService.startService(cancelIntent);
							}
						}
					}
				}
				break;
			case PLAY_MENU_ITEM:
			case PLAY_QUEUED_MENU_ITEM:
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service holds.
			case PAUSE_MENU_ITEM:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(id)) {
					audioService.playlistChangeCount = 0;
					audioService.setPlaylistChanged(false);
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case STOP_MENU_ITEM:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(id)) {
					audioService.playlistChangeCount = 0;
					audioService.setPlaylistChanged(false);
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			// Rewinding the playing track seeks the service to 0 and clears its saved progress;
			// any other track only has its saved progress cleared, which needs a bound cache
			// service.
			case REWIND_MENU_ITEM:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(id)) {
						audioService.playlistChangeCount = 0;
						audioService.setPlaylistChanged(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getTrackUri(id), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getTrackUri(id), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deleting goes to the bound cache service directly or, when unbound, through a DELETE
			// intent.
			case DELETE_MENU_ITEM:
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent(
									"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
									track.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCache(track.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the player controls, wires listeners, sets up the list, finds activityIndex,
	 * restores saved state, reads the launch extras and then chooses where the playlist comes
	 * from.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio464474_activity_title);

		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id from its own root view.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = findViewById(
				R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = findViewById(
				R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A class matches when the package name, a dot and the array entry together equal this
		// class's name.
		if (activityIndex == -1) {
			String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
			String myClass = this.getClass().getName();
			String myPackage = this.getPackageName() + ".";
			int length = activityClasses.length;
			for (int i = 0; i < length; i++) {
				String className = myPackage + activityClasses[i];
				if (myClass.equals(className)) {
					activityIndex = i;
					break;
				}
			}
		}

		// A track-info fetch that was interrupted by recreation forces a fresh playlist load.
		boolean needRefreshList = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
					SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(
					LAST_BAD_HTML_KEY);
			trackInfoItem = savedInstanceState.getParcelable(
					GETTING_TRACK_INFO_KEY);
			if (trackInfoItem != null) {
				needRefreshList = true;
			}
			trackInfoTitle = savedInstanceState.getString(
					TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(
					TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(
					TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(
					TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(
					TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(
					TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(
					TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(
					STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(
					START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(
					NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(
					PLAYLIST_IS_EXPANDABLE_KEY);
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification",
					false);
		}
		// Recreation and notification launches keep whatever the service is doing instead of
		// starting the first track.
		startPlaybackOnLoad = savedInstanceState == null &&
				!fromNotification;

		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist, and an expand in progress shows the refresh animation.
		if (!Audio464474_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A maximum age of 0 forces a reload when track info was on screen or still being
				// fetched. Otherwise a saved playlist up to a day old is reused.
				loadPlaylist(showingTrackInfo || needRefreshList ?
						0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// A non-expandable playlist is built synchronously from the four track string
				// arrays and shown at once.
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				builder.name = "Audio464474/playlist_0";
				builder.state = Playlist.PlaylistBuilder.BuilderState.RESOURCES;
				Resources res = getResources();
				builder.setTracks(
						res.getStringArray(
								R.array.Audio464474_track_files),
						res.getStringArray(
								R.array.Audio464474_track_titles),
						res.getStringArray(
								R.array.Audio464474_track_descriptions),
						res.getStringArray(
								R.array.Audio464474_track_types));
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleModeOrDefault();
				builder.repeatMode = getRepeatModeOrDefault();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				updatePlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio464474_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Lets the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adViewLayout = findViewById(
				R.id.contentAdLayout);
		AdManager.showContentAd(this, adViewLayout);

		Display display = ((WindowManager)getSystemService(
				WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take its colours from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView for
	 * onPrepareDialog, and closing it either way clears showingTrackInfo so a recreation does not
	 * reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										showingTrackInfo = false;
									}
								}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;
			case GETTING_TRACK_INFO_DIALOG:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the progress dialog aborts a running fetch; with no
								// task started the dialog just closes.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(GETTING_TRACK_INFO_DIALOG);
								}
							}
						});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Keeps share as an always-visible action when enabled, and keeps the refresh item only for
	 * expandable playlists, starting a refresh animation that was requested earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adViewLayout = findViewById(
				R.id.contentAdLayout);
		AdManager.showContentAd(this, adViewLayout);
	}

	/**
	 * Cancels a running track-info fetch so its callback cannot show a dialog for a destroyed
	 * activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share takes its text from the service's now-playing text when prepared, otherwise from the
	 * selected playlist item, and otherwise from the activity title. Refresh stores the list
	 * position and rebuilds the playlist; the mode items apply a shuffle or repeat mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean found = true;
		switch (item.getItemId()) {
			case R.id.share:
				String trackLabel = "";
				if (audioService != null &&
						audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						trackLabel = getString(R.string.listening_to,
								trackTitle);
					}
					AudioItem track = audioService.getCurrentItem();
					// The track's URI is added when the track allows it, after a space if text
					// came first.
					if (track != null && track.shouldShareUri()) {
						if (trackLabel.length() > 0) {
							trackLabel += " ";
						}
						trackLabel += track.uri;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1)
				{
					trackLabel = formatTrackLabel(playlist.getCurrentItem());
				}
				if (trackLabel.length() == 0) {
					trackLabel = getString(R.string.listening_to,
							ActivityTitles.getTitle(this, activityIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType(SHARE_TYPE);
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
				startActivity(shareIntent);
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				boolean shuffleEnabled = item.getItemId() ==
						R.id.shuffle_mode_on;
				Playlist.ShuffleMode shuffleMode =
						shuffleEnabled ? Playlist.ShuffleMode.SHUFFLE :
						Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				// found stays false here, so the base class also gets the item.
				found = false;
				break;
			// The repeat items apply only with a playlist loaded; otherwise the base class handles
			// them.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					found = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					found = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					found = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent startIntent = new Intent(
							audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(startIntent);
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			default:
				found = false;
				break;
		}

		return found || super.onOptionsItemSelected(item);
	}

	/**
	 * The list position is stored every time the activity leaves the foreground, so returning to
	 * it restores the scroll.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Refills the info dialog from the trackInfo fields, or starts the fetch behind the progress
	 * dialog, each time either is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG:
				// A dialog restored after it was closed keeps its old content.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				TextView title = trackInfoView.
						findViewById(R.id.title_text);
				if (title != null) {
					title.setText(trackInfoTitle != null &&
							trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}

				View artistTitle = trackInfoView.
						findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.
						findViewById(R.id.artist_line);
				TextView artist = trackInfoView.
						findViewById(R.id.artist_text);
				// The artist, album, year, stream and description sections each show heading,
				// divider and text only when their value is non-empty, and hide all three
				// otherwise.
				if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0)
				{
					if (artistTitle != null) {
						artistTitle.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				View albumTitle = trackInfoView.
						findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.
						findViewById(R.id.album_line);
				TextView album = trackInfoView.
						findViewById(R.id.album_text);
				if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0) {
					if (albumTitle != null) {
						albumTitle.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumTitle != null) {
						albumTitle.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				View yearTitle = trackInfoView.
						findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.
						findViewById(R.id.year_line);
				TextView year = trackInfoView.
						findViewById(R.id.year_text);
				if (trackInfoYear != null &&
						trackInfoYear.length() > 0) {
					if (yearTitle != null) {
						yearTitle.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearTitle != null) {
						yearTitle.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				View shoutcastTitle = trackInfoView.
						findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.
						findViewById(R.id.shoutcast_line);
				TextView shoutcast = trackInfoView.
						findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
					if (shoutcastTitle != null) {
						shoutcastTitle.setVisibility(View.VISIBLE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastTitle != null) {
						shoutcastTitle.setVisibility(View.GONE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				View descriptionTitle = trackInfoView.
						findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.
						findViewById(R.id.description_line);
				TextView description = trackInfoView.
						findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (descriptionTitle != null) {
						descriptionTitle.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								trackInfoView.findViewById(
										R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog's views are laid out,
							// restoring the offset saved before recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionTitle != null) {
						descriptionTitle.setVisibility(View.GONE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
				break;
			// Live streams are queried with StreamInfoTask unless the last lookup for the same URI
			// came back empty; assets are read with AssetInfoTask and other items fetched with
			// HtmlFetchTask. Every successful path ends in showTrackInfo.
			case GETTING_TRACK_INFO_DIALOG:
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							trackInfoItem = item;
							StreamInfoTask.Listener listener =
									new StreamInfoTask.Listener() {
								@Override
								public void onStreamInfoComplete(
										StreamStatus status)
								{
									if (status == null ||
											status == StreamStatus.empty())
									{
										// Remembering the URI makes the next request for this
										// stream skip the lookup.
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, status);
								}

								@Override
								public void onStreamInfoError(
										int errorMessageResId)
								{
									if (uiHandler != null) {
										uiHandler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(
														GETTING_TRACK_INFO_DIALOG);
												Toast.makeText(Audio464474.this,
														R.string.error_getting_stream_info,
														Toast.LENGTH_LONG).show();
											}
										});
									}
									// After the error toast the dialog still opens with the item's
									// own fields.
									showTrackInfo(item, StreamStatus.empty());
								}
							};
							StreamInfoTask task = new StreamInfoTask(listener);
							this.trackInfoTask = task;
							task.execute(item.uri);
						} else {
							// A stream known to return no status goes straight to the dialog.
							showTrackInfo(item, StreamStatus.empty());
						}
					} else {
						trackInfoItem = item;
						HtmlFetchTask.Listener listener =
								new HtmlFetchTask.Listener() {
									@Override
									public void onHtmlFetchComplete(String html)
									{
										showTrackInfo(item, null);
									}

									@Override
									public void onFetchError(int errorMessageResId)
									{
										if (uiHandler != null) {
											uiHandler.post(new Runnable() {
												@Override
												public void run() {
													removeDialog(
															GETTING_TRACK_INFO_DIALOG);
													Toast.makeText(Audio464474.this,
															R.string.error_getting_info,
															Toast.LENGTH_LONG).show();
												}
											});
										}
									}
								};
						if (item.isAsset()) {
							AssetInfoTask task =
									new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								// Asset paths are relative to the playlist folder when one is set:
								// folder sounds and URI a.mp3 open sounds/a.mp3.
								String assetPath = item.uri;
								String folder = playlist.folder;
								if (folder != null &&
										!"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}
								AssetFileDescriptor assetDescriptor =
										getAssets().openFd(assetPath);
								task.execute(assetDescriptor);
							} catch (IOException ioEx) {
								ioEx.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(
													GETTING_TRACK_INFO_DIALOG);
											Toast.makeText(Audio464474.this,
													R.string.error_getting_info,
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							HtmlFetchTask task = new HtmlFetchTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else if (uiHandler != null) {
					// Without an item there is nothing to look up, so the progress dialog closes
					// with a message.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
							Toast.makeText(Audio464474.this,
									"Error: Missing Track Info Item",
									Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleSubMenu = item.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				MenuItem shuffleModeItem = shuffleSubMenu.findItem(
						shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatSubMenu = item.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				// OFF is the default, so only the other two modes change the entry.
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatModeItem = repeatSubMenu.findItem(
						menuItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only the first result is checked because a single permission is requested. The pending
	 * fields are cleared afterwards in every case, denial included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RINGTONE_TYPE);
				}
				break;
			case NOTIFICATION_SOUND_REQUEST:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex,
							NOTIFICATION_SOUND_TYPE);
				}
				break;
			case ALARM_SOUND_REQUEST:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, ALARM_SOUND_TYPE);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning to an expandable playlist re-expands it when the manager reports EXPANDED, or
	 * reloads a saved file up to a day old when it reports SAVED; other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus =
					Audio464474_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Sets retainingInstance for a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The track-info item is saved only while its fetch is pending, so onCreate can force a fresh
	 * load after recreation; the scroll offset is read only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY,
					trackInfoItem);
		}
		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY,
				showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollContainer = trackInfoView.findViewById(R.id.scrollview);
			if (scrollContainer != null) {
				trackInfoScrollY = scrollContainer.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY,
						trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY,
				trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY,
				trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY,
				trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY,
				trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY,
				trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY,
				trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY_KEY,
				startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY,
				needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY,
				playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with a START intent unless a bind is already done or pending; onServiceConnected
		// finishes the setup.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent(
					"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra(
					"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
					0);
			bindService(startIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// cacheServiceBound takes the value returned by bindService, so true means the bind was
		// accepted, not yet connected.
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when absent, and onStop nulls it after
		// unregistering, so a start after a stop registers it again exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.Audio464474.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.Audio464474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.Audio464474.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.Audio464474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.Audio464474.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateProgressUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable &&
				!Audio464474_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind that was requested but not yet connected is unbound as well, since bindService
		// already registered the connection.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound || audioCacheService != null) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 leaves the controls' background as it is; the title colour is passed on, so
	 * -1 there makes applyThemeColors use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Turns playlist manager broadcasts into UI updates. LOADED and EXPANDED adopt the manager's
	 * playlist with the stored modes; LOADED also saves it. NOT_LOADED starts an expand, and an
	 * ERROR naming ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.Audio464474.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Compared against the old playlist before it is replaced; a service holding no
				// playlist also counts as a match.
				boolean playlistsMatch = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						playlistsMatch = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				Playlist newPlaylist = Audio464474_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The stored modes override those in the loaded file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					updatePlaylistAdapter();
					updateShuffleIcon(getShuffleModeOrDefault());
					updateRepeatIcon(getRepeatModeOrDefault());
					savePlaylist();

					// When the service was on the old version of this playlist, it takes the new
					// instance directly.
					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.playlistChangeCount = 0;
					}
					updateProgressUi();
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						blinkCurrentTime();
					}
				}
			} else if ("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.Audio464474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file: the playlist is rebuilt from the track resources.
				expandPlaylist();
			} else if ("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.Audio464474.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistsMatch = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						playlistsMatch = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				Playlist newPlaylist = Audio464474_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					updatePlaylistAdapter();
					updateShuffleIcon(getShuffleModeOrDefault());
					updateRepeatIcon(getRepeatModeOrDefault());

					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.playlistChangeCount = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.Audio464474.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.Audio464474.PlaylistManager.broadcast.ERROR".equals(
					action)) {
				// The status name is parsed with valueOf; only ERROR_EXPANDING is acted on.
				String statusName =
						intent.getStringExtra(
								"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusName);
					switch(status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns AudioService broadcasts into UI updates, but only while the service plays this
	 * activity's playlist, so playback started from another playlist leaves this screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra(
						"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
				intent.getIntExtra(
						"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
						0);
				AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState) {
					// Preparing already shows the pause button and resets the time, before any
					// audio plays.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopCurrentTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopCurrentTimeBlink();
						// On stop the title is blanked, unless it already reads no_track.
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updateProgressUi also restarts the once-a-second progress updates.
						updateProgressUi();
						updatePlayPauseButtons(true);
						stopCurrentTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						blinkCurrentTime();
						break;
				}
				// Every state change redraws the list so row markers follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts move the seek bar only once it has been looked up.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(
							seekPosition));
				}
			} else if ("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra(
						"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; with the service stopped and a real title shown,
				// the title is blanked, matching the Stopped handling.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line.
				String message = intent.getStringExtra(
						"com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that brings each track's cache entry in line with the
	 * files on disk and with what the service is playing. It returns whether anything changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute; the background pass reads the activity's
		 * fields through it.
		 */
		Audio464474 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Read-only storage still counts as available, because the pass only checks
				// whether files exist.
				String state = Environment.getExternalStorageState();
				boolean storageAvailable =
						Environment.MEDIA_MOUNTED.equals(state) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				// Queued downloads are resumed only while the network is available.
				boolean networkAvailable = ConnectivityChecker.isAvailable();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Status updates for the current track further down also require
					// isCurrentPlaylist, so only the service's own playlist can mark a track as
					// current.
					AudioItem currentTrack = isCurrentPlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					int count = activity.playlist.getTrackCount();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem testTrack = activity.playlist.getItem(i);
						if (testTrack == null) {
							continue;
						}
						String uri = testTrack.uri;
						boolean currentTrackMatches = false;
						// URIs are compared after normalizeUri and ignoring case, so two spellings
						// of one address still match the playing track.
						if (currentTrack != null && testTrack.uri != null &&
								currentTrack.uri != null)
						{
							String normalizedUri = AudioItem.normalizeUri(testTrack.uri);
							String normalizedCurrentUri = AudioItem.normalizeUri(currentTrack.uri);
							currentTrackMatches = normalizedUri.equalsIgnoreCase(normalizedCurrentUri);
						}
						if (activity.audioCacheService.isCached(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A cached entry whose file is gone, or whose storage is unavailable,
							// is no longer retained; a DOWNLOADED entry not yet marked cached is
							// retained when its file exists and reset to NONE otherwise.
							if (cacheItem.cached) {
								if (!(storageAvailable &&
										activity.isCacheFileAvailable(cacheItem.filename))) {
									activity.audioCacheService.setRetained(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
								if (storageAvailable &&
										activity.isCacheFileAvailable(cacheItem.filename)) {
									activity.audioCacheService.setRetained(uri, true);
								} else {
									activity.audioCacheService.setItemState(uri,
											CacheItem.State.NONE);
								}
								changed = true;
							}
							CacheItem.State cacheStatus = cacheItem.state;
							// Queued remote tracks that are not live streams are handed to the
							// downloader again.
							if (networkAvailable && cacheStatus == CacheItem.State.QUEUED) {
								if (testTrack.isRemote() && !testTrack.type.isLiveStream()) {
									activity.audioCacheService.download(testTrack.uri);
								}
							} else if ((cacheStatus == CacheItem.State.PLAYING ||
									cacheStatus == CacheItem.State.STREAMING) &&
									(!isCurrentPlaylist || !currentTrackMatches)) {
								// Any track still marked PLAYING or STREAMING that is not the
								// service's current track is set to STOPPED.
								activity.audioCacheService.setItemState(uri,
										CacheItem.State.STOPPED);
								changed = true;
							}
						}
						// The current track takes STREAMING or PLAYING while playing and PAUSED
						// while paused; a stopped service leaves its state as it is.
						if (isCurrentPlaylist && currentTrackMatches) {
							if (activity.audioService.isPlaying()) {
								activity.audioCacheService.setItemState(uri,
										activity.audioService.isStreaming() ?
										CacheItem.State.STREAMING :
										CacheItem.State.PLAYING);
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemState(uri,
										CacheItem.State.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service, only the file checks run and no playback
					// states are touched.
					int count = activity.playlist.getTrackCount();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem testTrack = activity.playlist.getItem(i);
						if (testTrack == null) {
							continue;
						}
						String uri = testTrack.uri;
						if (activity.audioCacheService.isCached(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached) {
								if (storageAvailable &&
										activity.isCacheFileAvailable(cacheItem.filename)) {
									continue;
								}
								activity.audioCacheService.setRetained(uri, false);
							} else {
								if (cacheItem.state != CacheItem.State.DOWNLOADED) {
									continue;
								}
								if (storageAvailable &&
										activity.isCacheFileAvailable(cacheItem.filename)) {
									activity.audioCacheService.setRetained(uri, true);
								} else {
									activity.audioCacheService.setItemState(uri,
											CacheItem.State.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread; the list is redrawn only when the pass finished uncancelled and
		 * changed an entry.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
