package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;

// Runs an action every intervalMillis while running is set. The caller starts it by posting tick
// and setting running; stop ends it.
public class TitleBlinker {
	public boolean running;
	public final Handler handler = new Handler();
	public final long intervalMillis = 500;
	public final Runnable tick;

	public TitleBlinker(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				if (running) {
					action.run();
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
