/*
 * These tests send start intents to Audio464474_PlaylistManager through the host. They check the
 * static current playlist and the broadcasts sent back. Every send settles, so the manager's
 * broadcasts are recorded before any assertion. status reads the STATUS extra from the newest
 * broadcast with an action. LOAD and SAVE share list.json in private storage, which each test
 * starts without.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PlaylistManagerTest extends AppTestBase {
	private static final String FILE = "list.json";

	@Before
	public void recordManager() {
		record(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
				MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.PLAYLIST_EXPANDED",
				MANAGER + "broadcast.ERROR");
	}

	/**
	 * The extras are copied from a bare intent into one addressed to the manager with the given
	 * action.
	 */
	private void send(String action, Intent extras) {
		Intent intent = new Intent(MANAGER + "action." + action, null, app, Audio464474_PlaylistManager.class);
		intent.putExtras(extras);
		host.start(intent);
		host.settle();
	}

	/**
	 * Three resource arrays: each expansion appends three tracks, so an empty playlist goes 0 → 3
	 * → 6.
	 */
	private Intent expandIntent(boolean save) {
		return new Intent()
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio464474_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio464474_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio464474_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio464474_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
	}

	private Intent load(long maxAge) {
		return new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/**
	 * A playlist with id-1 and no tracks. The loaded playlist is compared against a fresh one with
	 * isSamePlaylist.
	 */
	private static Playlist emptyPlaylist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id-1", "Audio464474/playlist_0");
		return builder.build();
	}

	private String status(String action) {
		return lastBroadcast(MANAGER + "broadcast." + action).getStringExtra(EXTRA + "STATUS");
	}

	// EXPAND appends the resource arrays and saves; a LOAD of that file gives it back.
	@Test
	public void expandSavesAndLoadReadsItBack() {
		Audio464474_PlaylistManager.setCurrentPlaylist(emptyPlaylist());
		send("EXPAND", expandIntent(true));
		assertEquals("id-1", lastBroadcast(MANAGER + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertNotNull(lastBroadcast(MANAGER + "broadcast.PLAYLIST_SAVED"));
		// The empty playlist plus one expansion gives 3 tracks.
		assertEquals(3, Audio464474_PlaylistManager.getCurrentPlaylist().getTrackCount());

		Audio464474_PlaylistManager.setCurrentPlaylist(null);
		send("LOAD", load(60000));
		// A file saved moments ago is well within the 60000 ms age limit, so its status is FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio464474_PlaylistManager.readStatus(app));
		assertNotNull(lastBroadcast(MANAGER + "broadcast.PLAYLIST_LOADED"));
		Playlist loaded = Audio464474_PlaylistManager.getCurrentPlaylist();
		// Index 2 is the third entry in the arrays, High Tone.
		assertEquals("High Tone", loaded.getItem(2).title);
		assertTrue(loaded.isSamePlaylist(emptyPlaylist()));
	}

	@Test
	public void expandAppendsToTheCurrentPlaylist() {
		Audio464474_PlaylistManager.setCurrentPlaylist(emptyPlaylist());
		send("EXPAND", expandIntent(false));
		send("EXPAND", expandIntent(false));
		assertEquals(6, Audio464474_PlaylistManager.getCurrentPlaylist().getTrackCount());
		// With SAVE_AFTER_EXPANDING false, neither expansion leads to a save broadcast.
		assertEquals(null, lastBroadcast(MANAGER + "broadcast.PLAYLIST_SAVED"));
	}

	@Test
	public void expandWithoutAPlaylistIsAnError() {
		Audio464474_PlaylistManager.setCurrentPlaylist(null);
		send("EXPAND", expandIntent(true));
		assertEquals("ERROR_EXPANDING", status("ERROR"));
	}

	@Test
	public void loadTellsStaleMissingAndBrokenFiles() throws Exception {
		send("LOAD", load(0));
		assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

		new Playlist.PlaylistStore(emptyPlaylist()).write(app, FILE);
		// The 20 ms sleep makes the file older than the 5 ms age limit, so LOAD reports STALE.
		Thread.sleep(20);
		send("LOAD", load(5));
		assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));

		try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
			out.write("{\"id\":".getBytes());
		}
		// A truncated JSON file with no age limit reports ERROR_LOADING as not loaded rather than
		// STALE.
		send("LOAD", load(0));
		assertEquals("ERROR_LOADING", status("PLAYLIST_NOT_LOADED"));

		// Without a FILENAME the answer is an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
		send("LOAD", new Intent());
		assertEquals("ERROR_LOADING", status("ERROR"));
	}

	@Test
	public void saveNeedsAFileName() {
		Audio464474_PlaylistManager.setCurrentPlaylist(emptyPlaylist());
		send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));
		// SAVE echoes the file name in its broadcast, and a SAVE without one is answered with
		// ERROR_SAVING.
		assertEquals(FILE, lastBroadcast(MANAGER + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		send("SAVE", new Intent());
		assertEquals("ERROR_SAVING", status("ERROR"));
	}

	@Test
	public void cancelStopsLaterLoadsAndExpansions() throws Exception {
		new Playlist.PlaylistStore(emptyPlaylist()).write(app, FILE);
		// CANCEL affects later requests: both the LOAD and the EXPAND sent after it report
		// cancellation.
		send("CANCEL", new Intent());
		send("LOAD", load(0));
		assertEquals("CANCELLED_LOADING", status("ERROR"));
		Audio464474_PlaylistManager.setCurrentPlaylist(emptyPlaylist());
		send("EXPAND", expandIntent(true));
		boolean cancelled = false;
		// Every recorded broadcast is searched, since the cancellation may arrive under any action
		// rather than as the newest one.
		for (Intent broadcast : broadcasts) {
			cancelled |= "CANCELLED_EXPANDING".equals(broadcast.getStringExtra(EXTRA + "STATUS"));
		}
		assertTrue(cancelled);
	}
}
