/*
 * Reads the first descriptor's asset as text off the main thread and hands the result to the
 * listener through HtmlFetchTask.deliver, so asset tracks and fetched pages reach a listener the
 * same way.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

// Reads a track's asset and answers like HtmlFetchTask, with the asset's bytes as text.
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String> {
	private final HtmlFetchTask.Listener listener;

	public AssetInfoTask(HtmlFetchTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(AssetFileDescriptor... descriptors) {
		try (InputStream in = descriptors[0].createInputStream()) {
			return readText(in);
		} catch (IOException e) {
			// A failed read passes null on to the listener instead of text.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String text) {
		HtmlFetchTask.deliver(listener, text);
	}
}
