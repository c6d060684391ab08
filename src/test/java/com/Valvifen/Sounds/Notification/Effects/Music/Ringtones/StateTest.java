/*
 * Robolectric tests of how the activity and its playlist manager keep the playlist across refresh,
 * stop and restart, and recreation. The manager's status lives in shared preferences under
 * "STATUS". The tests write it directly to put the activity in EXPANDING, EXPANDED or LOADING
 * without running the manager. saveTwoTracks writes a two-track file that differs from the three
 * built-in tracks, so the row count shows whether the list came from the file or was expanded
 * again.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StateTest extends AppTestBase {
	/**
	 * This is the name of the saved playlist in the app's files directory. The tests delete it or
	 * check that it exists to see when a save happened.
	 */
	private static final String FILE = "Audio464474_playlist.json";

	private void setManagerStatus(PlaylistStatus status) {
		// The preferences name is MANAGER without its last character, and it has to match the file
		// the manager reads its status from.
		app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), Context.MODE_PRIVATE)
				.edit().putString("STATUS", status.name()).commit();
	}

	private static MenuItem refreshItem(Audio464474 activity) {
		// This reads the activity's private field by reflection. A non-null action view on it
		// means that the refresh animation is showing.
		return ReflectionHelpers.getField(activity, "refreshMenuItem");
	}

	private void saveTwoTracks() throws Exception {
		savePlaylist(new String[] {"low_tone.wav", "high_tone.wav"}, new String[] {"Low", "High"},
				new String[] {"file", "file"});
	}

	// Refresh expands the list again with its animation running meanwhile; go to current
	// track shows its toast.
	@Test
	public void refreshExpandsAgainWhileTheAnimationRuns() throws Exception {
		Audio464474 activity = launch().get();
		saveTwoTracks();
		// With no current playlist, refresh expands the built-in three tracks and ignores the
		// two-track file that was just saved.
		Audio464474_PlaylistManager.setCurrentPlaylist(null);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The animation shows while the expansion runs and is removed once the host settles.
		assertNotNull(refreshItem(activity).getActionView());
		host.settle();
		assertNull(refreshItem(activity).getActionView());
		assertEquals(Arrays.asList("Low Tone", "Middle Tone", "High Tone"), rows(activity));
		assertEquals(PlaylistStatus.SAVED, Audio464474_PlaylistManager.readStatus(app));

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRefreshAskedBeforeTheMenuStartsWithIt() {
		// The status is set before create, so the activity sees a refresh already in progress when
		// it starts.
		setManagerStatus(PlaylistStatus.EXPANDING);
		ActivityController<Audio464474> controller = Robolectric.buildActivity(Audio464474.class).create();
		// Create alone must not start any service. The animation appears only once start, resume
		// and visible have built the menu.
		assertTrue(shadowOf(app).peekNextStartedService() == null);
		controller.start().resume().visible();
		assertNotNull(refreshItem(controller.get()).getActionView());
	}

	// onStop saves the playlist, onRestart loads it or expands it again.
	@Test
	public void stopSavesAndRestartReloadsOrExpands() throws Exception {
		ActivityController<Audio464474> controller = launch();
		// The file is deleted first, so its existence after stop proves that onStop wrote it. The
		// saved listIndex must be 0, the first track.
		app.deleteFile(FILE);
		controller.pause().stop();
		host.settle();
		assertTrue(app.getFileStreamPath(FILE).exists());
		assertEquals(0, controller.get().getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));

		// On restart the activity must load the saved two-track file instead of keeping its three
		// rows.
		saveTwoTracks();
		controller.restart().start().resume();
		host.settle();
		assertEquals(Arrays.asList("Low", "High"), rows(controller.get()));

		controller.pause().stop();
		host.settle();
		// An EXPANDED status makes the restart expand the built-in tracks again, which gives three
		// rows even though the saved file holds two.
		setManagerStatus(PlaylistStatus.EXPANDED);
		controller.restart().start().resume();
		host.settle();
		assertEquals(3, rows(controller.get()).size());
	}

	@Test
	public void aStopBeforeTheServicesConnectUnbindsThem() {
		// The activity stops before the host settles, so the connections never complete. Stop must
		// still unbind both of them.
		ActivityController<Audio464474> controller = Robolectric.buildActivity(Audio464474.class).create().start();
		controller.stop();
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void stopDoesNotSaveWhileExpanding() {
		ActivityController<Audio464474> controller = launch();
		app.deleteFile(FILE);
		// While the status is EXPANDING, stopping must not write the file.
		setManagerStatus(PlaylistStatus.EXPANDING);
		controller.pause().stop();
		host.settle();
		assertFalse(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void recreationKeepsTitlesAndDoesNotPlayAgain() {
		ActivityController<Audio464474> controller = launch();
		// Pausing before recreate checks that the new activity keeps the title and leaves the
		// service paused instead of starting playback again.
		controller.get().findViewById(R.id.pause).performClick();
		host.settle();
		controller.recreate();
		host.settle();
		assertEquals("Low Tone", text(controller.get(), R.id.track_title));
		assertEquals(AudioService.PlaybackState.Paused, audioService().getState());
	}

	@Test
	public void recreationWhileLoadingWaitsForTheManager() throws Exception {
		ActivityController<Audio464474> controller = launch();
		saveTwoTracks();
		// With the status LOADING, the recreated activity must not start a LOAD of its own. The
		// loop drains every started service to check this.
		setManagerStatus(PlaylistStatus.LOADING);
		controller.recreate();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			assertFalse((MANAGER + "action.LOAD").equals(started.getAction()));
		}
		// The test sends the LOAD itself, and the recreated activity must show the loaded rows
		// once the manager finishes.
		host.start(new Intent(MANAGER + "action.LOAD", null, app, Audio464474_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE));
		host.settle();
		assertEquals(Arrays.asList("Low", "High"), rows(controller.get()));
	}
}
