/*
 * Unit tests for Playlist that check how next and previous move at the ends of the list under each
 * repeat mode, how shuffle mode follows the shuffle order, and how the builder fills the tracks
 * and folder from its arrays and path. Every test builds a fresh three-track list through the
 * helper, so no state carries over from one test to another.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * The third track is typed "stream" and the folder comes from the path "folder/list". The
	 * repeat mode is set on the builder before build so that the built list takes it.
	 */
	private static Playlist playlist(Playlist.RepeatMode repeatMode) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "folder/list");
		builder.setTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
				new String[] {"", "", ""}, new String[] {"file", "file", "stream"});
		builder.repeatMode = repeatMode;
		return builder.build();
	}

	@Test
	public void theEndsOfTheListFollowTheRepeatMode() {
		Playlist off = playlist(Playlist.RepeatMode.OFF);
		off.setCurrentIndex(2);
		// With OFF at the last index, a track ending gives -1 rather than an index, while a manual
		// next stays on index 2.
		assertEquals(-1, off.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, off.next(Playlist.AdvanceReason.MANUAL));
		off.setCurrentIndex(0);
		// Previous at index 0 stays at 0 and does not wrap.
		assertEquals(0, off.previous());

		Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		// ALL_TRACKS wraps 2 to 0. The previous call then wraps back to 2, which only works if
		// next moved the current index to 0.
		assertEquals(0, all.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, all.previous());

		Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		// ONE_TRACK repeats index 1 when the track ends, but a manual next still moves on to 2.
		assertEquals(1, one.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, one.next(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void shuffleModeFollowsTheShuffleOrder() {
		Playlist playlist = playlist(Playlist.RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		// The order is copied so that sorting it later leaves the list's own shuffle order alone.
		List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
		playlist.setCurrentIndex(order.get(0));
		assertEquals((int)order.get(1), playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals((int)order.get(2), playlist.next(Playlist.AdvanceReason.MANUAL));
		// Once sorted, the order must be exactly 0, 1, 2, so the shuffle is a permutation of all
		// three tracks with no repeats.
		order.sort(null);
		assertEquals(Arrays.asList(0, 1, 2), order);
	}

	@Test
	public void tracksAreBuiltFromTheArrays() {
		Playlist playlist = playlist(Playlist.RepeatMode.OFF);
		assertEquals("folder", playlist.folder);
		assertEquals(true, playlist.getItem(2).type.isLiveStream());
		// Index 3 is past the end, and the expected result is null rather than an exception.
		assertEquals(null, playlist.getItem(3));
		assertEquals(true, playlist.getItem(0).isAsset());
	}
}
