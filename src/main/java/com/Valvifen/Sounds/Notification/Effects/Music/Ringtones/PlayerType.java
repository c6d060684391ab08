/*
 * Names how audio is played; STREAM is its only constant.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

public enum PlayerType {
	STREAM
}
