/*
 * Runs playlist work on the IntentService's single worker thread: loading a playlist from a file,
 * expanding the current one with string-array resources, and saving it to a file. Callers send
 * intents carrying an action and extras. Each job records its progress as a PlaylistStatus, both
 * in a field and in private SharedPreferences, so the static readStatus helpers can report it to
 * other components, and each job announces its outcome through local broadcasts. A loaded or
 * expanded result becomes the static current playlist and is passed to AudioService. A cancel
 * intent is handled in onStartCommand, off the worker, and marks the store or builder the worker
 * is using so a running job can notice it.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

//deze klasse voor the background processing van playlists (load, create, expand etc.)
//onderscheid: extends IntentService & houdt altijd Playlist "currentPlaylist" aan zodat deze niet verdwijnt bij rotaties/terug naar scherm
public class Audio464474_PlaylistManager extends IntentService {
	//naam van de SharedPreferences waarin de status bewaard wordt
	private static final String SHARED_PREFS_NAME = "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.Audio464474.PlaylistManager";
	//prefix van de param keys (zonder "Audio464474")
	private static final String EXTRA_PREFIX = "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";
	//binnenkomende opdrachten (meegegeven via Intent(s) (action):
	private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
	//param keys
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	//uitgaande resultaten (meegegeven via broadcasts (action):
	public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	//Local broadcast
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist survives this service stopping after its queue is empty and is
	 * shared with any caller of getCurrentPlaylist in the same process.
	 */
	private static Playlist currentPlaylist = null; //de huidige AudioPlaylist die altijd beschikbaar blijft, afzonderlijk van de Activity
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
	 * set it to CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistStore store; //voor load en save
	private volatile Playlist.PlaylistBuilder builder; //voor expand
	/**
	 * Only ever set to true, in onStartCommand, so once a cancel has arrived, later load and
	 * expand jobs in this same service instance are also treated as cancelled.
	 */
	private volatile boolean cancelled;  //resultaat van cancel toets
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; //de huidige status van de playlist

	//GENERIEKE METHODES VOOR BUITENAF
	public static String getPackagePrefix() {return "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.Audio464474.PlaylistManager.";}

	//bepaal algemene status uit de SharedPreferences
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Falls back to UNKNOWN when no job has stored a status yet.
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		// Reads the persisted value rather than the status field, so the answer still holds after
		// the service instance that wrote it is gone.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS")) //OK, we kunnen terugvallen op sharedprefs
				readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return readStatus;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;}

	//standaard constructor
	public Audio464474_PlaylistManager() {super("Audio464474_PlaylistManager");}

	//Intent om deze IntentService een playlist te laten laden
	static Intent createLoadIntent(Context context, String filename) {
		//Intent met opdrachtinstructies
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio464474_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero age passes the maxAgeMillis <= 0 test in loadPlaylist, so the file is accepted
		// however old its timestamp is.
		long maxAgeMilliseconds = 0; //laden ongeacht stale of niet
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);

		return intent;
	}

	static Playlist getCurrentPlaylist() {return currentPlaylist;}

	static void setCurrentPlaylist(Playlist pl) {currentPlaylist = pl;}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A fresh store per load replaces the field, so a cancel from onStartCommand or onDestroy
		// reaches the read that is running now.
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				long currentDate = System.currentTimeMillis();
				this.store.read(this, filename);
				// On cancel no status is set here and null is returned; the caller then sets
				// CANCELLED_LOADING. FAILED sets ERROR_LOADING.
				if (!this.store.isCancelled() && (this.store.state != Playlist.PlaylistStore.StoreState.FAILED)) { //niet geannuleerd en niet mislukt
					// Age of the stored data. Example with the one-day default of 86,400,000: a
					// timestamp two hours old gives 7,200,000 and is FRESH, one thirty hours old
					// gives 108,000,000 and is STALE. A timestamp in the future gives a negative
					// value, which is also STALE unless there is no age limit.
					long lastUpdate = currentDate - this.store.timestamp;
					if (maxAgeMillis <= 0 || (lastUpdate >= 0 && lastUpdate <= maxAgeMillis)) { //geen maximum of jong genoeg: playlist aanmaken
						playlist = new Playlist(this.store, this, (byte) 0);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent makes it
						// the current playlist and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else //te oud!
						setStatus(PlaylistStatus.STALE);
				}
				else if (!this.store.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass, so a
				// missing file gets NOT_FOUND and not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist pl, String filename)	{
		boolean success = true;
		// A null playlist or a null or empty filename skips writing and goes straight to
		// ERROR_SAVING with an error broadcast.
		if (pl == null || filename == null || "".equals(filename))
			success = false;
		else  {
			setStatus(PlaylistStatus.SAVING);

			store = new Playlist.PlaylistStore(pl);

			if (store != null) {
				try {
					store.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// The saved broadcast goes out only after SAVED has been stored, so a receiver
					// that calls readStatus sees the final status.
					broadcastSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					success = false;
				}
			}
		}

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Every status change goes both to the field, which the broadcasts report, and to
		// SharedPreferences, which the static readers use.
		status = newStatus;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
	 			ed.putString(key, newStatus.name());
				// commit writes synchronously, so the new status is on disk before the broadcast
				// that usually follows.
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status just set, so a receiver can tell a cancel apart from a missing file
		// or a failed load, expand or save.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any onHandleIntent call, which every broadcast method depends on.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//lopende load/save afbreken, behalve tijdens het opslaan
		if (status != PlaylistStatus.SAVING && store != null
				&& (store.state == Playlist.PlaylistStore.StoreState.READING || store.state == Playlist.PlaylistStore.StoreState.WRITING))
			store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		//lopende expansie afbreken
		if (builder != null && (builder.state == Playlist.PlaylistBuilder.BuilderState.PREPARING || builder.state == Playlist.PlaylistBuilder.BuilderState.BUILDING))
			builder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			//LOAD
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. It is used only when
				// the intent carries no age extra.
				long maxAgeMilliseconds = 1000 * 60 * 60 * 24; //1 dag verouderd
				maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
				Playlist pl = null;
				if (filename != null && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAgeMilliseconds);

					// The load counts as cancelled if a cancel was seen by the flag, the store or
					// the builder while the file was being read.
					if (!cancelled && (store == null || !store.isCancelled()) && (builder == null || !builder.isCancelled())) {
						if (pl != null) {
							if (pl != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set just before broadcasting, so a receiver that calls
								// getCurrentPlaylist finds the playlist whose id is in the
								// broadcast.
								currentPlaylist = pl;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								broadcaster.sendBroadcast(loadedIntent);
							}
						}
						else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status set by loadPlaylist, either STALE, NOT_FOUND or
							// ERROR_LOADING, tells the receiver why no playlist came back.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			//continue expanding playlist
			else
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist = currentPlaylist;
					if (playlist != null) {
						String currentPlaylistId = playlist.id;
						//parse extras
						int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// An empty filename disables saving even when the flag is set. A missing
						// filename leaves it enabled, and savePlaylist then reports ERROR_SAVING.
						boolean saveAfterBuilding = !"".equals(filename)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

						Playlist expanded = null; //de nieuwe, geexpandeerde playlist
						// A cancel from earlier in this service instance stops the expansion
						// before any resources are read.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							return;
						}
						else if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (this.builder != null) {
									String[] files = res.getStringArray(filesId);
									String[] titles = res.getStringArray(titlesId);
									String[] descriptions = res.getStringArray(descriptionsId);
									String[] trackTypes = res.getStringArray(trackTypesId);
									// The builder starts from the current playlist's arrays, and
									// expand then adds the resource arrays to them, so the result
									// holds the old tracks plus the new ones.
									this.builder.files = playlist.files;
									this.builder.descriptions = playlist.descriptions;
									this.builder.titles = playlist.titles;
									this.builder.trackTypes = playlist.trackTypes;
									expanded = this.builder.expand(files, titles, descriptions, trackTypes).build(); //arrays toevoegen en nieuwe playlist bouwen
								}
							}
						}

						// Checked before looking at the result, so a cancel during expand or build
						// reports CANCELLED_EXPANDING even if a playlist came back.
						if (builder != null && builder.isCancelled()) { //geannuleerd tijdens het expanderen
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, currentPlaylistId);
							return;
						}

						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService gets the expanded playlist before it replaces the
							// current one and before the expanded broadcast is sent.
							AudioService.onPlaylistExpanded(expanded);
							
							if (expanded != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcaster.sendBroadcast(expandedIntent);
							}

							//op verzoek de geexpandeerde versie opslaan
							if (saveAfterBuilding)
								savePlaylist(expanded, filename);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// No current playlist to expand, so the error broadcast carries neither a
						// filename nor an id.
						broadcastError(null, null);
					}
				}
			else if (ACTION_SAVE.equals(action)) {
			//huidige playlist naar bestand schrijven
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent reaches the worker, which
				// may be the result of an expand queued before it.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//LEGE ACTIE
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)  {
		//cancel wordt direct afgehandeld, niet pas na de lopende opdracht in onHandleIntent
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, while the worker may still be
			// inside a load or expand.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true; //ook voor als haperend Load of Expand ooit nog hervat
				if (store != null)
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				if (builder != null)
					builder.cancel();
				// stopSelf without a start id stops the service at once, so onDestroy runs and
				// intents still queued may never be handled.
				stopSelf();
			}
		}
		// The cancel intent is queued as well and reaches the empty CANCEL branch in
		// onHandleIntent if the worker is still running.
		return super.onStartCommand(intent, flags, startId);
	}
}
