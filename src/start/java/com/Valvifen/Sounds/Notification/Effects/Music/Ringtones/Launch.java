/*
 * Every media source is faked as a 2000 ms track with no preparation delay. Both services are made
 * bindable before any activity is built. Each launch and teardown is followed by settle, so
 * service starts, background tasks and local broadcasts have finished before the next file check,
 * the printing or the drawing. The file check runs before each launch, so its message describes
 * what that launch found rather than what it left behind.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Starts the app under Robolectric, the host: launches Audio464474 twice (the first launch builds
// and saves the playlist, the second loads it), prints the toolbar title and the visible rows, and
// writes a screenshot to target/screenshot.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	/**
	 * Registered with bindable, so a bindService with this action gets AudioService's binder, and
	 * settle skips it instead of delivering it as a start.
	 */
	static final String START = "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.audio.action.START";

	@Test
	public void launch() throws IOException {
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		AndroidHost host = new AndroidHost();
		host.bindable(AudioService.class, START);
		host.bindable(AudioCacheService.class);
		Audio464474 activity = null;
		for (int launch = 1; launch <= 2; launch++) {
			// Read before setup: on launch 1 it shows the state before the app ran, and on launch
			// 2 it shows what launch 1 left in private storage.
			boolean saved = RuntimeEnvironment.getApplication().getFileStreamPath("Audio464474_playlist.json").exists();
			ActivityController<Audio464474> controller =
					Robolectric.buildActivity(Audio464474.class).setup();
			host.settle();
			activity = controller.get();
			System.out.println("Launch " + launch + ": " + (saved ? "loaded the saved playlist"
					: "no saved playlist, built it from the track arrays and saved it"));
			if (launch == 1) {
				// The whole teardown is settled, so anything the first activity does on its way
				// out has finished before launch 2 checks the file again.
				controller.pause().stop().destroy();
				host.settle();
			}
		}
		// By now activity holds the second launch's instance.
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// getChildCount counts only the laid-out rows, so rows below the visible area are not
		// printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.row_title);
			System.out.println("Row " + (i + 1) + ": " + title.getText());
		}
		System.out.println("Controls: " + ((TextView)activity.findViewById(R.id.track_title)).getText()
				+ "  " + ((TextView)activity.findViewById(R.id.time_current)).getText()
				+ " / " + ((TextView)activity.findViewById(R.id.time_total)).getText());
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode on the
		// class makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative, so it resolves against the working directory, and the target
		// directory must already exist.
		try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}
}
