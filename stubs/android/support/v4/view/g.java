// Stand-in for an obfuscated support-library helper that no package serves under this name: it
// starts and stops a menu item's refresh animation by showing a spinning progress bar in its place.
package android.support.v4.view;

import android.view.MenuItem;

import com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.R;

public final class g {
	private g() {
	}

	// Stops the refresh animation.
	public static void a(MenuItem item) {
		item.setActionView(null);
	}

	// Starts the refresh animation.
	public static void b(MenuItem item) {
		item.setActionView(R.layout.refresh_progress);
	}
}
