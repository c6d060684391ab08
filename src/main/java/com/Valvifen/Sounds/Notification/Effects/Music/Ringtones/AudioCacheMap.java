package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The audio cache's entries, keyed by track uri, at most maxSize of them. Past that the least
// recently used entry is dropped, its file deleted and the delete listener told.
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public volatile AudioCacheApi.StatusListener statusListener;
	public volatile DeleteListener deleteListener;
	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() > AudioCacheMap.this.maxSize) {
					evict(eldest.getKey(), eldest.getValue());
				}
				return false;
			}
		};
	}

	private void evict(String key, CacheItem item) {
		items.remove(key);
		if (item.filename.length() > 0) {
			File file = new File(getDirectory(), item.filename);
			if (file.exists()) {
				boolean deleted = file.delete();
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onDeleted(key, file.getPath(), deleted);
				}
			}
		}
	}

	// The cache's folder on external storage.
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
	}

	// A file name for a uri: a hash of the whole uri, so files of like names don't collide,
	// and the uri's last segment.
	public String createFileName(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(key.hashCode()) + "_" + name;
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean isCached(String key) {
		return items.containsKey(key);
	}

	// A download is queued or running.
	public synchronized boolean isActive(String key) {
		CacheItem item = items.get(key);
		return item != null && (item.state == CacheItem.State.QUEUED ||
				item.state == CacheItem.State.DOWNLOADING);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.State getState(String key) {
		return getItem(key).state;
	}

	public synchronized String getFileName(String key) {
		return getItem(key).filename;
	}

	// The file's full path, or "" while the entry has no file name.
	public synchronized String getFilePath(String key) {
		String fileName = getFileName(key);
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
	}

	public synchronized void setPath(String key, String fileName) {
		item(key).filename = fileName;
	}

	public synchronized void setRetained(String key, boolean retained) {
		item(key).cached = retained;
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public void setProgressState(String key, int progress, CacheItem.State state) {
		setProgress(key, progress);
		setState(key, state);
	}

	// Tells the status listener of every change of state.
	public void setState(String key, CacheItem.State state) {
		synchronized (this) {
			CacheItem item = item(key);
			if (item.state == state) {
				return;
			}
			item.state = state;
		}
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	// Takes over the other map's entries for keys this map does not hold.
	public void mergeFrom(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries;
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				if (!items.containsKey(entry.getKey())) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	public synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filename);
			out.writeBoolean(item.cached);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
		}
	}

	public synchronized void read(DataInputStream in) throws IOException {
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			CacheItem item = item(in.readUTF());
			item.filename = in.readUTF();
			item.cached = in.readBoolean();
			try {
				item.state = CacheItem.State.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException("Not an audio cache", e);
			}
			item.progress = in.readInt();
		}
	}
}
