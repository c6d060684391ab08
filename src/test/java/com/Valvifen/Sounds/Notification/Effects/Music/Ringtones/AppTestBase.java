/*
 * Before each test, static state that would otherwise carry over is cleared, and a fresh
 * AndroidHost gets the same media fake and bindable services that the start uses. Subclasses call
 * record before acting, so broadcasts are captured from then on. They call launch to build and
 * settle Audio464474, and serve to publish HTTP bodies. The server is created by the first serve
 * call and stopped after the test.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

// Launches the app the way the start does, and records local broadcasts.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Action, broadcast and extra names are built from these parts, for example MANAGER +
	 * "broadcast.ERROR" or EXTRA + "FILENAME".
	 */
	static final String PREFIX = "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.";
	static final String MANAGER = PREFIX + "Audio464474.PlaylistManager.";
	static final String EXTRA = PREFIX + "PlaylistManager.extra.";

	protected Application app;
	protected AndroidHost host;
	protected final List<Intent> broadcasts = new ArrayList<>();
	protected HttpServer server;

	@Before
	public void setUpHost() {
		// Each test is a new process: Robolectric resets Android's statics, these are the app's and
		// the support library's.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// The current playlist is static as well, so nulling it makes each test start with no
		// playlist in memory.
		Audio464474_PlaylistManager.setCurrentPlaylist(null);
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		host = new AndroidHost();
		host.bindable(AudioService.class, PREFIX + "audio.action.START");
		host.bindable(AudioCacheService.class);
	}

	// Records every local broadcast with one of these actions.
	protected void record(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// IntentFilter only matches an intent whose categories are all in the filter, so without
		// DEFAULT any broadcast carrying that category would be missed.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver stays registered for the rest of the test, and the next setUp drops the
		// manager instance it belongs to.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Searches from the newest broadcast backwards, so the latest one with the action wins, and
	 * returns null when none was recorded.
	 */
	protected Intent lastBroadcast(String action) {
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (broadcasts.get(i).getAction().equals(action)) {
				return broadcasts.get(i);
			}
		}
		return null;
	}

	// Serves a body on this machine's loopback and returns its address.
	protected String serve(String path, String contentType, byte[] body) throws IOException {
		if (server == null) {
			// Port 0 lets the system choose a free port, and this one server serves every path
			// registered during the test.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		// HttpServer rejects a second context for the same path, so each path can be served only
		// once per test.
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// The length is declared up front from the body, for example 40000 bytes for the cache
			// tests' song.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@After
	public void stopServer() {
		// Tests that never called serve have no server to stop.
		if (server != null) {
			server.stop(0);
		}
	}

	// Saves the playlist that the next launch loads.
	protected void savePlaylist(String[] files, String[] titles, String[] types) throws IOException {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null, "Audio464474/playlist_0");
		// The same titles array fills both middle arguments of setTracks.
		builder.setTracks(files, titles, titles, types);
		// Written under the name the activity checks, so the next launch loads it instead of
		// building a playlist.
		new Playlist.PlaylistStore(builder.build()).write(app, "Audio464474_playlist.json");
	}

	protected ActivityController<Audio464474> launch() {
		// setup takes the activity through resume, and settle then runs the service starts, tasks
		// and broadcasts that it set off.
		ActivityController<Audio464474> controller = Robolectric.buildActivity(Audio464474.class).setup();
		host.settle();
		return controller;
	}

	protected static String text(Audio464474 activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/**
	 * Collects only the attached children, which are the visible rows in screen order.
	 */
	protected static List<String> rows(Audio464474 activity) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	protected AudioService audioService() {
		return host.service(AudioService.class);
	}
}
