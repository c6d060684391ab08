package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out distinct request codes, so PendingIntents made for different purposes never replace
// one another.
public final class RequestCodes {
	private static final AtomicInteger nextCode = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return nextCode.getAndIncrement();
	}
}
