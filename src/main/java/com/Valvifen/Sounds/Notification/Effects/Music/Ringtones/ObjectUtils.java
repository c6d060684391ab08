/*
 * Compares two references without throwing on null, so two nulls count as equal.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

public final class ObjectUtils {
	private ObjectUtils() {
	}

	public static boolean equals(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
