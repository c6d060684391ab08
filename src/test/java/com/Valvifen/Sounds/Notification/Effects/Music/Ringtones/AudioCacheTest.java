/*
 * These tests cover the download cache through AudioCacheService, FileDownloader and
 * AudioCacheMap, with tracks served over the loopback server. Every cache broadcast is recorded
 * from setUp onwards. Tests then send start intents through the host or call service methods
 * directly. They settle before checking item states, files on disk and broadcast counts. Several
 * tests switch the selected cache file while a download is still pending, to check which file
 * records its result.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioCacheTest extends AppTestBase {
	/**
	 * cacheIntent adds "action." to this prefix and count adds "broadcast.", giving for example
	 * AudioCache.broadcast.DOWNLOADED.
	 */
	private static final String CACHE = PREFIX + "AudioCache.";
	/**
	 * Only its length matters: a finished download must leave a cache file of exactly 40000 bytes.
	 */
	private static final byte[] BODY = new byte[40000];
	private AudioCacheService cacheService;
	private String song;

	@Before
	public void serveSong() throws Exception {
		// This also creates the server that the cancel test later adds a context to directly.
		song = serve("/song.wav", "audio/x-wav", BODY);
		cacheService = host.service(AudioCacheService.class);
		record(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED",
				CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR");
	}

	private Intent cacheIntent(String action) {
		return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class);
	}

	/**
	 * Counts recorded broadcasts with the named action. Calling it with "DOWNLOADED" after one
	 * finished download gives 1.
	 */
	private int count(String action) {
		int count = 0;
		for (Intent broadcast : broadcasts) {
			count += broadcast.getAction().equals(CACHE + "broadcast." + action) ? 1 : 0;
		}
		return count;
	}

	// A download lands in the cache directory, sends its autoplay intent and is saved; a
	// second request finds it cached; DELETE removes it.
	@Test
	public void downloadsKeepsAndDeletesATrack() throws Exception {
		cacheService.selectCache("audio_cache.dat", false);
		host.settle();
		// The pending broadcast is read back below as the first global broadcast. Local broadcasts
		// do not appear in that list, so the assertion sees only the app-wide one.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 1, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		host.start(cacheIntent("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", song)
				.putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
		host.settle();
		// getFilePath gives the cache file the URL maps to, so the size and directory checks apply
		// to the downloaded copy.
		File file = new File(cacheService.getFilePath(song));
		assertEquals(BODY.length, file.length());
		assertTrue(file.getPath().startsWith(cacheService.getCacheDirectory()));
		assertEquals(CacheItem.State.DOWNLOADED, cacheService.getItem(song).state);
		assertTrue(cacheService.getItem(song).cached);
		assertEquals(1, count("DOWNLOADED"));
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

		// The second request has no autoplay extras, and its only effect is an ALREADY_IN_CACHE
		// broadcast.
		host.start(cacheIntent("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", song));
		host.settle();
		assertEquals(1, count("ALREADY_IN_CACHE"));
		// A track already there starts no download, so the service does not go to the foreground.
		assertTrue(shadowOf(cacheService).isForegroundStopped());

		// After DELETE the item is still in the map, with state READY and no file behind it.
		host.start(cacheIntent("DELETE").putExtra(PREFIX + "extra.FROM_URI", song));
		host.settle();
		assertEquals(1, count("DELETED"));
		assertFalse(file.exists());
		assertEquals(CacheItem.State.READY, cacheService.getItem(song).state);
	}

	@Test
	public void cancelAndFailedFetchesEndTheirDownloads() throws Exception {
		// The latch holds the slow response until both the download and the CANCEL have been
		// handed over. The 10 second timeout keeps a stuck handler from blocking forever.
		CountDownLatch release = new CountDownLatch(1);
		server.createContext("/slow.wav", exchange -> {
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(200, BODY.length);
			exchange.getResponseBody().write(BODY);
			exchange.close();
		});
		// The same server and port, with the path /slow.wav.
		String slow = song.replace("song", "slow");
		cacheService.download(slow);
		// The queued start is taken off the shadow's queue here, so settle never delivers it, and
		// it goes to FileDownloader by hand with start id 1.
		Intent download = shadowOf(app).getNextStartedService();
		FileDownloader downloader = host.service(FileDownloader.class);
		downloader.onStartCommand(download, 0, 1);
		downloader.onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra(PREFIX + "extra.FROM_URI", slow), 0, 2);
		release.countDown();
		// Idling the intent service's own looper, as AndroidHost.start does, lets the queued work
		// finish after the response is released.
		shadowOf((Looper)ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
		host.settle();
		assertEquals(CacheItem.State.CANCELLED, cacheService.getItem(slow).state);
		assertFalse(new File(cacheService.getFilePath(slow)).exists());

		// Both fetches end in ERROR: one is a text/html page, and the other is a path with no
		// context, which the server answers with 404.
		String page = serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes());
		cacheService.download(page);
		cacheService.download(song.replace("song", "missing"));
		host.settle();
		assertEquals(CacheItem.State.ERROR, cacheService.getItem(page).state);
		assertEquals(CacheItem.State.ERROR, cacheService.getItem(song.replace("song", "missing")).state);
		// Two ERROR broadcasts, one for each failed fetch.
		assertEquals(2, count("ERROR"));
	}

	@Test
	public void saveAndLoadCacheFiles() throws Exception {
		cacheService.selectCache("a.dat", false);
		cacheService.download(song);
		host.settle();
		host.start(cacheIntent("SAVE_CACHE"));
		host.settle();
		// Counted as at least one, so further saves do not fail the test.
		assertTrue(count("SAVED") >= 1);

		// Dropping the in-memory map forces LOAD_CACHE to read a.dat back from storage.
		AudioCacheService.putCache("a.dat", null);
		host.start(cacheIntent("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "a.dat"));
		host.settle();
		assertEquals(1, count("LOADED"));
		assertEquals(CacheItem.State.DOWNLOADED, AudioCacheService.getCache("a.dat").getState(song));
	}

	@Test
	public void aDownloadOfAnotherCacheFileIsRecordedThere() throws Exception {
		cacheService.selectCache("a.dat", false);
		host.settle();
		cacheService.download(song);
		// b.dat is selected before settle, so the download finishes while another file is current,
		// and b.dat must not record it.
		cacheService.selectCache("b.dat", false);
		host.settle();
		assertEquals(1, count("DOWNLOADED"));
		assertFalse(AudioCacheService.getCache("b.dat").isCached(song));

		// Reloading a.dat from storage shows that the result was saved there.
		AudioCacheService.putCache("a.dat", null);
		host.start(cacheIntent("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "a.dat"));
		host.settle();
		AudioCacheMap a = AudioCacheService.getCache("a.dat");
		assertTrue(a.getItem(song).cached);
		assertEquals(CacheItem.State.DOWNLOADED, a.getState(song));

		// A file loaded while another is current can be loaded again.
		AudioCacheService.putCache("a.dat", null);
		host.start(cacheIntent("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "a.dat"));
		host.settle();
		assertNotNull(AudioCacheService.getCache("a.dat"));

		// A failed download of another cache file releases its key and the foreground.
		String missing = song.replace("song", "missing");
		cacheService.selectCache("a.dat", false);
		// The same switch with a failing URL. After settle nothing is left pending and the service
		// is out of the foreground.
		cacheService.download(missing);
		cacheService.selectCache("b.dat", false);
		host.settle();
		assertFalse(cacheService.isPending(missing));
		assertTrue(shadowOf(cacheService).isForegroundStopped());
	}

	@Test
	public void theMapEvictsItsEldestEntryAndDeletesItsFile() throws Exception {
		String[] deleted = new String[1];
		// The capacity is 2. The listener records the evicted key, followed by " deleted" when
		// removing its file succeeded.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted[0] = key + (success ? " deleted" : ""));
		File file = new File(map.getDirectory(), map.createFileName("k1"));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		map.setPath("k1", file.getName());
		map.setState("k2", CacheItem.State.QUEUED);
		// Reading k1 makes it the most recent entry, so k3 evicts k2 and leaves [k1, k3]. k4 then
		// evicts k1, and its file is deleted.
		map.getItem("k1");
		map.setState("k3", CacheItem.State.QUEUED);
		assertTrue(map.isCached("k1"));
		assertFalse(map.isCached("k2"));
		map.setState("k4", CacheItem.State.QUEUED);
		assertEquals("k1 deleted", deleted[0]);
		assertFalse(file.exists());

		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setState("k3", CacheItem.State.ERROR);
		other.setState("k5", CacheItem.State.DOWNLOADED);
		AudioCacheMap target = new AudioCacheMap(10, null);
		target.setState("k3", CacheItem.State.QUEUED);
		// A merge keeps the target's own state for a key it already holds (k3 stays QUEUED rather
		// than ERROR) and adds keys it lacks (k5).
		target.mergeFrom(other);
		assertEquals(CacheItem.State.QUEUED, target.getState("k3"));
		assertEquals(CacheItem.State.DOWNLOADED, target.getState("k5"));
	}

	// The activity switches the cache service to its file, merges the old one once, and
	// its context items drive downloads and playback.
	@Test
	public void theActivityUsesTheCache() throws Exception {
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setState("old-key", CacheItem.State.DOWNLOADED);
		// The old cache is written under the name Audio464474_cache.dat. After launch it must be
		// merged into audio_cache.dat, deleted and remembered as not found.
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio464474_cache.dat", 0))) {
			old.write(out);
		}
		// The song is the second file, so index 1 in select refers to the Song row.
		savePlaylist(new String[] {"low_tone.wav", song}, new String[] {"Low", "Song"}, new String[] {"file", "file"});
		ActivityController<Audio464474> controller = launch();
		Audio464474 activity = controller.get();
		assertEquals("audio_cache.dat", cacheService.currentFilename);
		assertEquals(CacheItem.State.DOWNLOADED, cacheService.getItem("old-key").state);
		assertFalse(app.getFileStreamPath("Audio464474_cache.dat").exists());
		assertTrue(AudioCacheService.isNotFound(app, "Audio464474_cache.dat"));

		// Each group id's effect is checked by the assertion that follows it.
		select(activity, 12, 1);
		assertTrue(new File(cacheService.getFilePath(song)).exists());
		select(activity, 14, 1);
		assertEquals("Song", audioService().getCurrentItem().title);
		assertFalse(audioService().isStreaming());
		select(activity, 16, 1);
		assertEquals(AudioService.PlaybackState.Paused, audioService().getState());
		select(activity, 18, 1);
		assertEquals(0, audioService().getCurrentPosition());
		select(activity, 17, 1);
		assertEquals(AudioService.PlaybackState.Stopped, audioService().getState());
		select(activity, 19, 1);
		assertFalse(new File(cacheService.getFilePath(song)).exists());

		// On the next start the sync marks a downloaded file that is there as kept.
		select(activity, 12, 1);
		// The retained flag is cleared by hand, and the restart's sync must set cached again
		// because the downloaded file is present.
		cacheService.setRetained(song, false);
		controller.pause().stop().restart().start().resume();
		host.settle();
		assertTrue(cacheService.getItem(song).cached);
	}

	/**
	 * The index becomes the menu item's id and the group id chooses the action. Each selection is
	 * settled before returning.
	 */
	private void select(Audio464474 activity, int group, int index) {
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		host.settle();
	}

	// Download and play when the audio service holds no playlist: it loads the playlist
	// first, then plays the downloaded file.
	@Test
	public void downloadAndPlayLoadsThePlaylistFirst() throws Exception {
		savePlaylist(new String[] {"low_tone.wav", song}, new String[] {"Low", "Song"}, new String[] {"file", "file"});
		Audio464474 activity = launch().get();
		RoboMenuItem item = new RoboMenuItem(1);
		item.setGroupId(11);
		// Nothing is settled between the selection and clearing the service's playlist, so the
		// queued work finds no playlist and has to load one before playing.
		activity.onContextItemSelected(item);
		audioService().setPlaylist(null);
		host.settle();
		assertNotNull(audioService().getPlaylist());
		assertEquals("Song", audioService().getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, audioService().getState());
		assertFalse(audioService().isStreaming());
	}
}
