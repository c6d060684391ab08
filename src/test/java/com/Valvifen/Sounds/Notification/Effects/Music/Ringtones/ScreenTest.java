package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ScreenTest extends AppTestBase {
	// The first launch builds the list from the track arrays and saves it; the next launch
	// loads the saved file.
	@Test
	public void launchBuildsThePlaylistThenLoadsTheSavedOne() throws Exception {
		ActivityController<Audio464474> controller = Robolectric.buildActivity(Audio464474.class).setup();
		Audio464474 activity = controller.get();
		assertEquals("Ringtones & Sounds", activity.getSupportActionBar().getTitle());
		assertEquals("No track", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals("0:00", text(activity, R.id.time_total));
		host.settle();
		assertEquals(Arrays.asList("Low Tone", "Middle Tone", "High Tone"), rows(activity));
		assertTrue(app.getFileStreamPath("Audio464474_playlist.json").exists());
		controller.pause().stop().destroy();
		host.settle();

		// A saved playlist with one track less shows that the second launch loads the file.
		savePlaylist(new String[] {"low_tone.wav", "high_tone.wav"}, new String[] {"Low", "High"},
				new String[] {"file", "file"});
		assertEquals(Arrays.asList("Low", "High"), rows(launch().get()));
	}
}
