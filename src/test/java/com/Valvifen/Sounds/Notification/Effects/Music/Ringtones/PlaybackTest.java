/*
 * These tests drive Audio464474's rows, buttons, menu and seek bar against the AudioService the
 * host runs. Each helper settles after its action. Tests advance the main looper's clock with
 * idleFor to pass time inside a track or past its end: 2100 ms goes beyond the 2000 ms that every
 * track reports. Assertions check both the service's state and what the screen shows. No playlist
 * is saved, so the rows are, in order, Low Tone, Middle Tone and High Tone.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackTest extends AppTestBase {
	private Audio464474 activity;

	private void start() {
		ActivityController<Audio464474> controller = launch();
		activity = controller.get();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.settle();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		host.settle();
	}

	/**
	 * The index counts visible children, which here are all three rows.
	 */
	private void tapRow(int index) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.getChildAt(index).performClick();
		host.settle();
	}

	private String rowState(int index) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		return ((TextView)list.getChildAt(index).findViewById(R.id.row_state)).getText().toString();
	}

	private boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	// Tapping a row plays that track and the screen follows.
	@Test
	public void tappingARowPlaysItsTrack() {
		start();
		tapRow(2);
		assertEquals(AudioService.PlaybackState.Playing, audioService().getState());
		assertEquals("High Tone", audioService().getCurrentItem().title);
		assertEquals("High Tone", text(activity, R.id.track_title));
		// The 2000 ms length shows as 0:02 and also becomes the seek bar's maximum.
		assertEquals("0:02", text(activity, R.id.time_total));
		assertEquals(2000, ((SeekBar)activity.findViewById(R.id.seekbar)).getMax());
		assertEquals(false, visible(R.id.play));
		assertEquals(true, visible(R.id.pause));
		assertEquals("Playing", rowState(2));
		assertEquals("", rowState(0));
	}

	// Pause, resume, seek, next, previous and stop.
	@Test
	public void transportControlsDriveTheService() {
		start();
		tapRow(1);
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audioService().getState());
		assertEquals(true, visible(R.id.play));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNotEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, audioService().getState());
		assertEquals("Middle Tone", audioService().getCurrentItem().title);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		// 1000 ms of playback moves the current time to 0:01.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("0:01", text(activity, R.id.time_current));

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true. The 1500 ms position shows as 0:01,
		// because the display truncates to whole seconds.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.settle();
		assertEquals(1500, audioService().getCurrentPosition());
		assertEquals("0:01", text(activity, R.id.time_current));

		// Next moves from Middle Tone to High Tone, and the two prev clicks step back to Low Tone.
		click(R.id.next);
		assertEquals("High Tone", text(activity, R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Low Tone", audioService().getCurrentItem().title);

		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, audioService().getState());
		assertEquals(true, visible(R.id.play));
		assertEquals("", text(activity, R.id.track_title));
	}

	// Shuffle and repeat buttons, their toasts, the kept choice and the end of a track.
	@Test
	public void shuffleAndRepeatAreKeptAndFollowed() {
		start();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		// Shuffle is kept in shared preferences. Repeat is checked after the relaunch, through the
		// playlist the new activity holds.
		assertEquals("SHUFFLE", app.getSharedPreferences(
				PREFIX + "AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", ""));

		tapRow(1);
		// With repeat set to the current song, running past the end of Middle Tone plays it again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		host.settle();
		assertEquals("Middle Tone", audioService().getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, audioService().getState());

		// The repeat button cycles from current to all to off, and each step shows its own toast.
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService().getShuffleMode());

		// The finished activity is replaced by a fresh launch, which must read back the modes
		// chosen through the menu.
		activity.finish();
		start();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, ((Playlist)ReflectionHelpers.getField(activity, "playlist")).repeatMode);
	}

	@Test
	public void aMediaErrorShowsInTheTitle() {
		start();
		// Set after launch, so only the tapped track gets no media info, and its playback fails.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		tapRow(2);
		assertEquals(AudioService.PlaybackState.Stopped, audioService().getState());
		assertEquals("Unable to play High Tone", text(activity, R.id.track_title));
	}

	// At a track's end the service moves on, wraps with ALL_TRACKS and stops without it.
	@Test
	public void trackEndFollowsTheRepeatMode() {
		start();
		tapRow(2);
		// High Tone is the last row. Past its end with the default repeat mode playback stops, and
		// with ALL_TRACKS it wraps to Low Tone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		host.settle();
		assertEquals(AudioService.PlaybackState.Stopped, audioService().getState());

		menu(R.id.repeat_mode_all);
		tapRow(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		host.settle();
		assertEquals("Low Tone", audioService().getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, audioService().getState());
	}
}
