/*
 * Robolectric tests for the Share and Track info entries of the context menu. start serves a small
 * wav, a stream path and a status page from the test server, then saves a playlist of one asset,
 * the served song and the stream, so that each row covers one kind of track. open selects an
 * entry, choose also settles the host, and dialogText reads fields of the latest dialog.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrackInfoTest extends AppTestBase {
	/**
	 * start sets this, so every test must call start before anything else.
	 */
	private ActivityController<Audio464474> controller;
	private String song;
	private String radio;

	private void start(String status) throws Exception {
		// serve returns the address of the served path. The tests store it as the song's track
		// path and use it again in the expected share text.
		song = serve("/song.wav", "audio/x-wav", new byte[] {1, 2, 3});
		radio = serve("/;stream", "audio/mpeg", new byte[] {1});
		// Each test passes its own status page body, which is sent as ISO-8859-1 bytes.
		serve("/7.html", "text/html", status.getBytes(StandardCharsets.ISO_8859_1));
		savePlaylist(new String[] {"low_tone.wav", song, radio}, new String[] {"Low", "Song", "Radio"},
				new String[] {"file", "file", "stream"});
		controller = launch();
	}

	private void choose(int index, String title) {
		open(index, title);
		host.settle();
	}

	private void open(int index, String title) {
		Audio464474 activity = controller.get();
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.getChildAt(index).createContextMenu(menu);
		// The loop does not stop at the first match, so every entry with the title gets selected.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				activity.onContextItemSelected(item);
			}
		}
	}

	private String dialogText(int id) {
		TextView view = ShadowDialog.getLatestDialog().findViewById(id);
		// Returns null for a hidden view, so the tests can assert that a section is not shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private Intent shared() {
		// This takes the next started activity, so each call checks a different share.
		Intent chosen = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, chosen.getAction());
		return chosen;
	}

	// Sharing a track and sharing what is playing.
	@Test
	public void sharesATrackAndWhatIsPlaying() throws Exception {
		start("");
		choose(1, "Share");
		// Sharing a row gives "Listening to", then the title, then the track's path. The menu
		// share of what is playing uses only the title of the first track.
		assertEquals("Listening to Song " + song, shared().getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(controller.get()).clickMenuItem(R.id.share);
		assertEquals("Listening to Low", shared().getStringExtra(Intent.EXTRA_TEXT));
	}

	// The info of an asset track, after the progress dialog.
	@Test
	public void showsAnAssetTracksInfo() throws Exception {
		start("");
		open(0, "Track info");
		// A progress dialog shows while the info loads, and the info dialog replaces it after the
		// host settles.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.settle();
		assertEquals("Low", dialogText(R.id.title_text));
		assertEquals("Low", dialogText(R.id.description_text));
		// An asset track has no server status, so that section stays hidden.
		assertEquals(null, dialogText(R.id.shoutcast_text));

		// After recreation the info dialog must be showing again with the same title.
		controller.recreate();
		host.settle();
		Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored.isShowing());
		assertEquals("Low", dialogText(R.id.title_text));
	}

	@Test
	public void remoteFilesAreFetched() throws Exception {
		start("");
		choose(1, "Track info");
		assertEquals("Song", dialogText(R.id.title_text));
		// Once the song is no longer served, a second request must fail with a toast. This shows
		// that the file is fetched again on each request.
		server.removeContext("/song.wav");
		choose(1, "Track info");
		assertEquals("Error getting track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveStreamsShowTheirServerStatus() throws Exception {
		// In the status body, the fields after the sixth comma stay whole as the song title,
		// commas included, and they are added under the stream's name.
		start("<html><body>12,1,30,100,10,128,Artist - Song, Part 2</body></html>");
		choose(2, "Track info");
		assertEquals("Radio\n\nArtist - Song, Part 2", dialogText(R.id.title_text));
		assertEquals("Stream is online\nListeners: 12 (10 unique)\nPeak listeners: 30\n"
				+ "Maximum listeners: 100\nBitrate: 128 kbps", dialogText(R.id.shoutcast_text));
	}

	@Test
	public void aStreamWithoutStatusIsNotAskedAgain() throws Exception {
		// A page without status data leaves the title as just "Radio". After the page is removed,
		// a second request gives the same title with no error toast, so the status is not fetched
		// again.
		start("no status here");
		choose(2, "Track info");
		assertEquals("Radio", dialogText(R.id.title_text));
		server.removeContext("/7.html");
		choose(2, "Track info");
		assertEquals("Radio", dialogText(R.id.title_text));
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}
}
