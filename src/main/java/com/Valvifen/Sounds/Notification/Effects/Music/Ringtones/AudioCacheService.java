/*
 * Keeps a map of downloaded audio items keyed by source URI, hands downloads to FileDownloader,
 * and stores and reloads that map through the AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. Requests arrive through the binder's AudioCacheApi methods or as
 * action intents in onStartCommand. Replies come back as local broadcasts to four inner receivers,
 * which update item states, the pending-key set and a foreground counter, then send AudioCache.*
 * broadcasts of their own. The active map is `cache`, named by `currentFilename`, and the static
 * cacheMaps registry holds maps by filename. lastChangeTime and lastSaveTime decide when a save is
 * due. Receivers are registered in onCreate and unregistered in onDestroy, which then starts a
 * last save if anything changed.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public class AudioCacheService extends Service implements AudioCacheApi
{
  // Set in onCreate; every registration and every AudioCache.* broadcast goes through this
  // manager, so the events stay inside the app process.
  LocalBroadcastManager
          broadcastManager;
  // Name of the cache file the active map belongs to, set by selectCache. New downloads are tagged
  // with it, save and load intents that name no file fall back to it, and the downloader receiver
  // compares incoming tags with it to decide whether a reply is for the active map.
  String currentFilename = "";
  // Built once by getNotificationBuilder and reused, so the queued and progress notifications
  // share one builder.
  private NotificationCompat.Builder
          notificationBuilder;
  private NotificationManager
          notificationManager;
  // One count per showForeground call that has not been matched by a finished, cancelled or failed
  // download. Each decrement clamps at zero, and only at zero does the service save and leave the
  // foreground. Example: two queued downloads give 2; the first DOWNLOADED leaves 1 and keeps the
  // notification; the second gives 0, saves and stops it.
  private int foregroundCount;
  // Static, so entries outlive any one service instance; created on the first putCache with a
  // non-empty key, and null until then.
  private static Map<String,AudioCacheMap> cacheMaps;
  // File whose save or load is running, empty when idle. startSaving and startLoading refuse a
  // second run for the same name, and the saver and loader receivers ignore replies whose filename
  // does not match.
  private String savingFilename, loadingFilename;
  // A load waiting behind a running save; any matching saver reply (SAVED, CANCELLED or ERROR)
  // starts it and clears this name.
  private String queuedFilename = "";
  // Extra observer that statusListener calls after sending its broadcast, when it is set.
  private AudioCacheApi.StatusListener
          listener;
  // Millisecond timestamps compared by hasUnsavedChanges; both start at 0, so a new instance
  // counts as saved until the first state change.
  private long lastChangeTime, lastSaveTime;
  // When the running save started. A SAVED reply stamps this, so changes made during the write
  // still count as unsaved.
  private long saveStartTime;
  private AudioCacheSaverReceiver
          saverReceiver;
  private AudioCacheLoaderReceiver
          loaderReceiver;
  private AudioCacheUpdaterReceiver
          updaterReceiver;
  
  // Source URIs of downloads handed to the downloader and not yet finished. Created by the first
  // addPending and set back to null when its last key is removed, so null means nothing is
  // pending.
  private Set<String> pendingKeys;
  // Given to every map this service activates; turns the map's delete result into a DELETED
  // broadcast or an ERROR broadcast whose message names the path.
  private AudioCacheMap.DeleteListener
          cacheListener = new AudioCacheMap.DeleteListener()
  {
    @Override
    public final void onDeleted(String key, String path, boolean success)
    {
      if ( success )
      {
        broadcastDeleted(key, path);
      }
      else
      {
        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
      }

    }
  };
  // The active map. selectCache and the loader receiver replace it, onCreate replaces it when it
  // is null or EMPTY, and onDestroy sets it to null, after which the binder getters return empty
  // values.
  AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
  private FileDownloaderReceiver
          downloaderReceiver;

  // The count goes up before posting. Every call uses the same notification id, so the system
  // keeps a single foreground notification and updates it.
  private void showForeground(Notification notification)
  {
    ++foregroundCount;
    startForeground(R.id.audio_download_notification, notification);
  }

  // A null or empty key is ignored; a null cache removes the entry, so the same call both
  // registers and unregisters a map.
  public static void putCache(String key, AudioCacheMap cache)
  {
    if ( key != null && key.length() > 0 )
    {
      if ( cacheMaps == null )
      {
        cacheMaps = new ConcurrentHashMap<>();
      }

      if ( cacheMaps != null )
      {
        if ( cache != null )
        {
          cacheMaps.put(key, cache);
        }
        else
        {
          cacheMaps.remove(key);
        }
      }
    }
  }

  // 1 << 10 = 1024, the size argument for every new AudioCacheMap made here.
  static int defaultCacheSize() { return 1 << 10; }

  // Returns true only if markNotFound flagged this name before. An empty name returns false
  // without reading preferences; filename must not be null.
  static boolean isNotFound(Context context, String filename)
  {
    boolean result = false;

    if ( filename.length() > 0 )
    {
      // markNotFound writes to the same file with the "notfound_" key prefix.
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if ( prefs != null )
      {
        result = prefs.getBoolean("notfound_" + filename, false);
      }
    }

    return result;
  }

  // Before the saver starts, the map is registered under the filename the intent carries, and the
  // name and start time are recorded. A repeat call for the name already being saved does nothing.
  // A different name replaces savingFilename, so replies for the earlier save are then ignored by
  // the saver receiver.
  private void startSaving(String filename, AudioCacheMap cache)
  {
    if ( filename != null &&
            filename.length() > 0 &&
            cache != null &&
            !filename.equals(this.savingFilename) )
    {
      Intent intent = new Intent(this, AudioCacheSaver.class);

      putCache(filename, cache);

      intent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);

      this.savingFilename = filename;
      this.saveStartTime = System.currentTimeMillis();

      // Started as a foreground service, unlike the loader, which uses startService.
      ContextCompat.startForegroundService(this, intent);
    }
  }

  public static AudioCacheMap getCache(String filename)
  {
    // Null for a null or empty name, or before any map has been registered.
    return (filename == null || filename.length() == 0 || cacheMaps == null) ? null : cacheMaps.get(filename);
  }

  // A null or empty name does nothing. apply() writes the flag in the background, and no code here
  // clears it.
  private static void markNotFound(Context context, String filename)
  {
    if ( filename != null && filename.length() > 0 )
    {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if ( prefs != null )
      {
        SharedPreferences.Editor editor = prefs.edit();
        if ( editor != null )
        {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  private void saveIfChanged()
  {
    // Saves the active map under currentFilename; if that name is empty, startSaving does nothing.
    if ( hasUnsavedChanges() )
    {
      startSaving(currentFilename, cache);
    }
  }

  private void broadcastAlreadyInCache(String fromURIString, String toPathString)
  {
    Intent alreadyInCacheIntent = new Intent();

    alreadyInCacheIntent.setAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
    alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
    alreadyInCacheIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromURIString);
    alreadyInCacheIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPathString);

    broadcastManager.sendBroadcast(alreadyInCacheIntent);
  }

  // Example: a save starting at t=900 and a change at t=1000; when SAVED arrives, lastSaveTime
  // becomes 900, which is below 1000, so the map still counts as unsaved.
  private boolean hasUnsavedChanges()
  {
    return lastChangeTime > lastSaveTime;
  }

  // The "audio_cache" channel id matches the channel onCreate creates on Android O and later.
  // setOnlyAlertOnce keeps the repeated progress updates silent after the first post.
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if ( notificationBuilder == null )
    {
      notificationBuilder = new NotificationCompat.Builder(
              getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }

    return notificationBuilder;
  }

  // ArraySet ignores duplicates, so calling this again for a URI already pending changes nothing.
  private void addPending(String key)
  {
    if ( pendingKeys == null )
    {
      pendingKeys = new ArraySet<>();
    }

    pendingKeys.add(key);
  }

  final void startSave(String filename)
  {
    startSaving(filename, cache);
  }

  // Like the two setters below, this passes straight to the active map and does nothing after
  // onDestroy has set cache to null.
  public final void setItemProgress(String fileName, int progress)
  {
    if ( cache != null )
    {
      cache.setProgress(fileName, progress);
    }
  }

  public final void setItemProgressState(String fileName, int progress, CacheItem.State state)
  {
    if ( cache != null )
    {
      cache.setProgressState(fileName, progress, state);
    }
  }

  public final void setItemState(String fileName, CacheItem.State state)
  {
    if ( cache != null )
    {
      cache.setState(fileName, state);
    }
  }

  final void broadcastDownloaded(String fromURIString, String toPathString)
  {
    Intent downloadedIntent = new Intent();

    downloadedIntent.setAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    downloadedIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromURIString);
    downloadedIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPathString);

    broadcastManager.sendBroadcast(downloadedIntent);
  }

  // With no map registered for filename, a new empty map is made active and registered, and a load
  // is started to fill it; the LOADED reply later calls back here. With a registered map, its
  // listeners are attached and, if asked, the previous active map is merged into it. Either way
  // filename becomes currentFilename.
  final void selectCache(String filename, boolean mergeFromPrevious)
  {
    AudioCacheMap audioCache =
            getCache(filename);

    if ( audioCache == null )
    {
      cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
      cache.statusListener = statusListener;

      putCache(filename, cache);

      startLoading(filename);
    }
    else
    {
      audioCache.deleteListener = cacheListener;
      audioCache.statusListener = statusListener;

      // The identity check keeps a map from being merged into itself when filename already names
      // the active map.
      if ( mergeFromPrevious && cache != null && audioCache != cache )
      {
        audioCache.mergeFrom(cache);
      }

      cache = audioCache;
    }

    currentFilename = filename;
  }

  // Returns true when the request is taken: the URI is already pending, its file is already
  // present, or a download was started. Returns false when there is no map, the URI is empty, or
  // connectivity is unavailable.
  public final boolean queueDownload(String fromURIString,
                                       boolean force,
                                       boolean autoplay,
                                       PendingIntent autoplayIntent)
  {
    if ( isPending(fromURIString) )
    {
      return true;
    }

    if ( cache != null && fromURIString != null && fromURIString.length() > 0 )
    {
      // force skips this check, so a cached item whose file exists is fetched again.
      if ( !force && cache.isCached(fromURIString) )
      {
        String cachedFilePath = cache.getFilePath(fromURIString);

        if ( new File(cachedFilePath).exists() )
        {
          // If a local file already exists, assume
          // that's what we want to use
          cache.setState(fromURIString, CacheItem.State.READY);
          broadcastAlreadyInCache(fromURIString, cachedFilePath);
          return true;
        }
      }

      // Offline, nothing changes and the method returns false, even for a cached item whose file
      // has gone missing.
      if ( ConnectivityChecker.isAvailable() )
      {
        // This state change goes through statusListener, so it also broadcasts STATUS_CHANGE and
        // marks the map dirty.
        cache.setState(fromURIString, CacheItem.State.QUEUED);

        // Makes sure the directory exists before the downloader gets a path in it; the result of
        // mkdirs is not checked.
        new File(cache.getDirectory()).mkdirs();
        String fileName = cache.createFileName(fromURIString);
        // The name must be stored before getFilePath is read for TO_PATH below.
        cache.setPath(fromURIString, fileName);

        Intent starterIntent = new Intent(this, FileDownloader.class);

        starterIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromURIString);
        starterIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH",
                cache.getFilePath(fromURIString));
        starterIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER",
                "audio/*");
        starterIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
        // Tags the download with the map that is active now. If the active file changes before the
        // reply arrives, the downloader receiver sees a different tag and sends the result to
        // AudioCacheUpdater instead.
        starterIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
        starterIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());

        if ( autoplayIntent != null )
        {
          starterIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        starterIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);

        // A one-element list holding text/html is sent as the UNACCEPTABLE_MIME_TYPES extra.
        ArrayList<String> unacceptableMIMETypes = new ArrayList<>();
        unacceptableMIMETypes.add("text/html");
        starterIntent.putStringArrayListExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);

        // Each accepted download adds one to foregroundCount, matched by one decrement in a
        // DOWNLOADED, CANCELLED or ERROR reply that the receivers count as queued.
        showForeground(getNotificationBuilder()
                .setContentText("")
                .build());

        startService(starterIntent);
        // Once the key is recorded, a repeat request for the same URI returns at the isPending
        // check above.
        addPending(fromURIString);

        return true;
      }
    }

    return false;
  }

  // Empty string when there is no map, so getCacheFilePath then yields "/" plus the file name.
  public final String getCacheDirectory()
  {
    if ( cache != null )
    {
      return cache.getDirectory();
    }
    else
    {
      return "";
    }
  }

  // A repeat call for the name already loading does nothing. Starting a load that was queued
  // clears queuedFilename, so a later saver reply does not start it again.
  final void startLoading(String filename)
  {
    if ( filename != null && filename.length() > 0 &&
            !filename.equals(this.loadingFilename) )
    {
      Intent intent = new Intent(this, AudioCacheLoader.class);

      intent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);

      this.loadingFilename = filename;

      startService(intent);

      if ( filename.equals(queuedFilename) )
      {
        queuedFilename = "";
      }
    }
  }

  final void broadcastDeleted(String fromURIString, String toPathString)
  {
    Intent deletedIntent = new Intent();

    deletedIntent.setAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
    deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    deletedIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromURIString);
    deletedIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPathString);

    broadcastManager.sendBroadcast(deletedIntent);
  }

  public final void setRetained(String fileName, boolean retained)
  {
    if ( cache != null )
    {
      cache.setRetained(fileName, retained);
    }
  }

  // Sends an ERROR with an empty FILE extra and no message, for failures with no key or text to
  // report.
  final void broadcastError()
  {
    Intent errorIntent = new Intent();

    errorIntent.setAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");

    broadcastManager.sendBroadcast(errorIntent);
  }

  final void broadcastErrorFor(String key, String message)
  {
    Intent errorIntent =
            new Intent();

    errorIntent.setAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
    errorIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);

    broadcastManager.sendBroadcast(errorIntent);
  }

  final boolean isPending(String key)
  {
    return pendingKeys != null && key != null && pendingKeys.contains(key);
  }

  public final boolean download(String fromURIString)
  {
    return queueDownload(fromURIString, false, false, null);
  }

  // Returns false offline or when the URI is not cached. Otherwise it returns true at once, while
  // the delete runs in a FileDeleteTask. If the file is already gone, the item is reset to READY
  // and no longer retained, and nothing is broadcast. An empty stored path changes nothing but
  // still returns true.
  public final boolean deleteCache(String fromURIString)
  {
    if ( cache != null && fromURIString != null && fromURIString.length() > 0 &&
            ConnectivityChecker.isAvailable() && cache.isCached(fromURIString) )
    {
      // Final copies let the anonymous callback use the key and path after this method has
      // returned.
      final String cacheKey = fromURIString;

      String cacheFilePath = cache.getFilePath(fromURIString);

      if ( cacheFilePath != null && cacheFilePath.length() > 0 )
      {
        if (new File(cacheFilePath).exists())
        {
          final String filePath = cacheFilePath;
          new FileDeleteTask(new FileDeleteTask.DeleteCallback()
          {
            @Override
            public final void onComplete(boolean success)
            {
              if (success)
              {
                // The item is released and reset only after the file is really gone; a failed
                // delete leaves its state as it was.
                cache.setRetained(cacheKey, false);
                cache.setState(cacheKey, CacheItem.State.READY);
                broadcastDeleted(cacheKey, filePath);
              } else
              {
                broadcastErrorFor(cacheKey, getString(R.string.unable_to_delete_file, filePath));
              }
            }
          }).execute(filePath);
        }
        else
        {
          cache.setRetained(fromURIString, false);
          cache.setState(fromURIString, CacheItem.State.READY);
        }
      }

      return true;
    }

    return false;
  }

  // CacheItem.empty() stands in for the item when no map is active.
  public final CacheItem getItem(String fromURIString)
  {
    if ( cache != null )
    {
      return cache.getItem(fromURIString);
    }

    return CacheItem.empty();
  }

  // Example: directory "/data/cache" and "a.mp3" give "/data/cache/a.mp3".
  public final String getCacheFilePath(String fileName)
  {
    return getCacheDirectory() + "/" + fileName;
  }

  // The map stays registered for a save still running, but no longer calls back into this
  // service.
  final void unload(String filename)
  {
    AudioCacheMap map = getCache(filename);
    if ( map != null )
    {
      map.statusListener = null;
      map.deleteListener = null;
    }
  }

  public final boolean isActive(String fromURIString)
  {
    if ( cache != null )
    {
      return cache.isActive(fromURIString);
    }
    else
    {
      return false;
    }
  }

  public final boolean isCached(String fromURIString)
  {
    if ( cache != null )
    {
      return cache.isCached(fromURIString);
    }
    else
    {
      return false;
    }
  }

  public final String getFilePath(String key)
  {
    if ( cache != null )
    {
      return cache.getFilePath(key);
    }
    else
    {
      return "";
    }
  }

  public final String getFileName(String key)
  {
    if ( cache != null )
    {
      return cache.getFileName(key);
    }
    else
    {
      return "";
    }
  }

  final void broadcastLoaded(String filename)
  {
    Intent loadedIntent = new Intent();

    loadedIntent.setAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    loadedIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);

    broadcastManager.sendBroadcast(loadedIntent);
  }

  // Both saver and loader cancellations use this same action, told apart only by the filename.
  final void broadcastCancelled(String filename)
  {
    Intent cancelledIntent = new Intent();

    cancelledIntent.setAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
    cancelledIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);

    broadcastManager.sendBroadcast(cancelledIntent);
  }

  // Every state change of the active map passes through here. Stamping lastChangeTime is what
  // makes hasUnsavedChanges true for the next save. The state is sent as its enum name string.
  private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
  {
    @Override
    public final void onStatusChanged(String key, CacheItem.State newState)
    {
      lastChangeTime = System.currentTimeMillis();

      Intent statusChangeIntent =
              new Intent();

      statusChangeIntent.setAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
      statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
      statusChangeIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", newState.name());
      statusChangeIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);

      broadcastManager.sendBroadcast(statusChangeIntent);

      if ( listener != null )
      {
        listener.onStatusChanged(key, newState);
      }
    }
  };

  // ----------------------------------------------
// Service
// ----------------------------------------------

  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind returns a new LocalBinder built with this service.
    return new LocalBinder<AudioCacheService>(this);
  }

  // On Android O and later, creates the low-importance notification channel used by the builder,
  // makes sure a map is active with statusListener attached, then registers the four receivers.
  // The null checks keep a receiver from being registered twice.
  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));

    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
    {
      NotificationChannel channel =
              new NotificationChannel("audio_cache",
                      getString(R.string.audio_manager_notification_channel),
                      NotificationManager.IMPORTANCE_LOW);

      // VISIBILITY_SECRET keeps the download notification off the lock screen; lights, vibration
      // and the badge are turned off.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);

      notificationManager.createNotificationChannel(channel);
    }

    // The field initializer already made a map; it is replaced here only if it is null or the
    // EMPTY map.
    if ( cache == null || cache == AudioCacheMap.EMPTY )
    {
      cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
    }

    cache.statusListener = statusListener;

    if ( downloaderReceiver == null )
    {
      IntentFilter filter = new IntentFilter("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if ( downloaderReceiver != null )
      {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    if ( saverReceiver == null )
    {
      IntentFilter filter = new IntentFilter("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if ( saverReceiver != null )
      {
        broadcastManager.registerReceiver(saverReceiver, filter);

        // Starts with no save marked as running, so the first startSaving is not refused.
        savingFilename = "";
      }
    }

    if ( loaderReceiver == null )
    {
      IntentFilter filter = new IntentFilter("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");

      filter.addAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if ( loaderReceiver != null )
      {
        broadcastManager.registerReceiver(loaderReceiver, filter);

        loadingFilename = "";
      }
    }

    if ( updaterReceiver == null )
    {
      IntentFilter filter = new IntentFilter("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");

      filter.addAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if ( updaterReceiver != null )
      {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  // Unregisters the receivers, then starts a final save, then detaches listeners from the map.
  // savingFilename is cleared before saveIfChanged, so the final save is not refused because an
  // earlier save of the same file was marked as running. The save must come before cache is set to
  // null because it reads cache. The map stays in cacheMaps for the saver.
  @Override
  public void onDestroy()
  {
    if ( downloaderReceiver != null )
    {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if ( saverReceiver != null )
    {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }

    if ( loaderReceiver != null )
    {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }

    if ( updaterReceiver != null )
    {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveIfChanged();

    if ( cache != null )
    {
      cache.statusListener = null;
      cache.deleteListener = null;
    }

    cache = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  // Dispatches on the intent's action; START and SET_ITEM do nothing. START_NOT_STICKY means the
  // system does not recreate the service after killing it until a new start request arrives.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();

    if ( action.equals("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START") )
    {

    }
    else if ( action.equals("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE") )
    {
      String filename = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

      // An empty name falls back to currentFilename; if both are empty, startSaving does nothing.
      if ( (filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0 )
      {
        filename = currentFilename;
      }

      // Without ONLY_IF_CHANGED the save always runs; with it, only when hasUnsavedChanges is
      // true.
      if ( !intent.getBooleanExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges() )
      {
        startSave(filename);
      }
    }
    else if ( action.equals("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE") )
    {
      String filename = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

      if ( (filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0 )
      {
        filename = currentFilename;
      }

      startLoading(filename);
    }
    else if ( action.equals("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM") )
    {

    }
    else if ( action.equals("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD") )
    {
      String fromURIString = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
      // The OVERWRITE extra becomes queueDownload's force flag.
      boolean force = intent.getBooleanExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");

      queueDownload(fromURIString, force, autoplay, autoplayIntent);
    }
    else if ( action.equals("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE") )
    {
      String fromURIString = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
      deleteCache(fromURIString);
    }


    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true makes the system call onRebind, not onBind, when clients bind again; onRebind
    // is not overridden here.
    return true;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  // Handles FileDownloader replies. A reply is handled as the active map's if its cache tag equals
  // currentFilename, or if the active map has its URI active; a missing tag never counts as the
  // same file.
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    public FileDownloaderReceiver()
    {

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      String intentFilename = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
      boolean sameFilename = (intentFilename != null && intentFilename.equals(currentFilename));

      if ( "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action) )
      {
        String fromURIString = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

        if ( fromURIString != null &&
                fromURIString.length() > 0 &&
                (sameFilename || cache.isActive(fromURIString)) )
        {
          String pathString = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

          // Marks the key pending again; for a download started by queueDownload it is already in
          // the set, so nothing changes.
          cache.setState(fromURIString, CacheItem.State.DOWNLOADING);
          addPending(fromURIString);

          Intent downloadingIntent = new Intent();

          downloadingIntent.setAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromURIString);
          downloadingIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", pathString);

          broadcastManager.sendBroadcast(downloadingIntent);
        }
      }

      if ( "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action) )
      {
        String fromURIString = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

        if ( fromURIString != null && fromURIString.length() > 0 )
        {
          if ( sameFilename || cache.isActive(fromURIString) )
          {
            String pathString = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

            // The item is marked as retained before its state changes, so listeners told of
            // DOWNLOADED see it retained.
            cache.setRetained(fromURIString, true);
            cache.setState(fromURIString, CacheItem.State.DOWNLOADED);

            if ( intent.getBooleanExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false) )
            {
              PendingIntent pendingIntent = intent.getParcelableExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");

              if ( pendingIntent != null )
              {
                // A cancelled PendingIntent is ignored, and the download still counts as done.
                try
                {
                  pendingIntent.send();
                }
                catch ( PendingIntent.CanceledException e )
                {

                }
              }
            }

            // Reduces to sameFilename || isPending, and must be read before the key is removed
            // below, after which isPending is false.
            boolean wasQueued = (!sameFilename && isPending(fromURIString)) || sameFilename;

            if ( pendingKeys != null )
            {
              pendingKeys.remove(fromURIString);
              if ( pendingKeys.isEmpty() )
              {
                pendingKeys = null;
              }
            }

            broadcastDownloaded(fromURIString, pathString);

            if ( wasQueued )
            {
              --foregroundCount;
              if ( foregroundCount <= 0 )
              {
                foregroundCount = 0;

                // The map is saved before the service leaves the foreground, and only when the
                // last counted download ends.
                saveIfChanged();

                stopForeground(true);
              }
            }
          }

          if ( !sameFilename )
          {
            // The download belongs to another cache file, so let the updater record it there
            String fileName = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            String pathString = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

            if ( fileName != null && !fileName.isEmpty() &&
                    fromURIString != null && !fromURIString.isEmpty() &&
                    pathString != null && !pathString.isEmpty() )
            {
              Intent updaterIntent =
                      new Intent("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
                              null, getApplicationContext(), AudioCacheUpdater.class);

              if ( intent != null )
              {
                // Every downloader extra, such as AUTOPLAY and AUTOPLAY_INTENT, is copied first;
                // the three extras below then set the updater's filename, key and path.
                updaterIntent.putExtras(intent.getExtras());
              }

              updaterIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", fileName);
              updaterIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", fromURIString);
              updaterIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", pathString);

              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      }

      // Shows progress only for downloads of the active map. The notification text is the part of
      // TO_PATH after its last '/', or after its last '\\' if there is no '/'. Example:
      // "/sdcard/cache/a1.mp3" becomes "a1.mp3", and a path with no separator is shown whole.
      if ( "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action) )
      {
        String fromURIString = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

        if ( fromURIString != null && fromURIString.length() > 0 )
        {
          if ( sameFilename || cache.isActive(fromURIString) )
          {
            long progress = intent.getLongExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
            String toPath = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
            String formattedPath;
            if ( toPath == null )
            {
              formattedPath = "";
            }
            else
            {
              int lastSlash = toPath.lastIndexOf('/');
              if ( lastSlash < 0 )
              {
                lastSlash = toPath.lastIndexOf('\\');
              }

              if ( lastSlash >= 0 )
              {
                formattedPath = toPath.substring(lastSlash + 1);
              }
              else
              {
                formattedPath = toPath;
              }
            }

            Notification notification = getNotificationBuilder()
                    .setContentText(formattedPath)
                    .setProgress((int)total, (int)progress, false)
                    .build();

            // Uses the same id as startForeground, so this replaces the foreground notification
            // instead of adding a second one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }

      if ( "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action) )
      {
        String fromURIString = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

        if ( fromURIString != null && fromURIString.length() > 0 )
        {
          if ( sameFilename || cache.isActive(fromURIString) )
          {
            cache.setState(fromURIString, CacheItem.State.CANCELLED);
          }

          // The cancellation is counted even when the active map had no such item, as long as the
          // reply is tagged with the active file or the key is pending.
          boolean wasQueued = sameFilename || isPending(fromURIString);
          if ( sameFilename || wasQueued )
          {
            if ( pendingKeys != null )
            {
              pendingKeys.remove(fromURIString);
              if ( pendingKeys.isEmpty() )
              {
                pendingKeys = null;
              }
            }

            --foregroundCount;
            if ( foregroundCount <= 0 )
            {
              foregroundCount = 0;

              saveIfChanged();

              stopForeground(true);
            }
          }
        }
      }

      if ( "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action) )
      {
        String fromURIString = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

        if ( fromURIString != null && fromURIString.length() > 0 )
        {
          if ( sameFilename || cache.isActive(fromURIString) )
          {
            cache.setState(fromURIString, CacheItem.State.ERROR);

            String errorMessage = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");

            // A message from the downloader is passed on with the key; with no message, a bare
            // error is sent.
            if ( errorMessage != null && errorMessage.length() > 0 )
            {
              broadcastErrorFor(fromURIString, errorMessage);
            }
            else
            {
              broadcastError();
            }
          }

          boolean wasQueued = sameFilename || isPending(fromURIString);
          if ( sameFilename || wasQueued )
          {
            if ( pendingKeys != null )
            {
              pendingKeys.remove(fromURIString);
              if ( pendingKeys.isEmpty() )
              {
                pendingKeys = null;
              }
            }

            --foregroundCount;
            if ( foregroundCount <= 0 )
            {
              foregroundCount = 0;

              saveIfChanged();

              stopForeground(true);
            }
          }
        }
      }
    }
  }

  // Handles AudioCacheSaver replies. Each one is ignored unless its filename equals
  // savingFilename, so replies for a replaced save do nothing. Each matching reply clears
  // savingFilename and starts any queued load.
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    public AudioCacheSaverReceiver()
    {

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ( "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action) )
      {
        String fileName = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

        if ( fileName != null && fileName.equals(savingFilename) )
        {
          // Example: a save starts at t=100, a change comes at t=150, and SAVED arrives at t=200;
          // lastSaveTime becomes 100, which is below 150, so saveIfChanged will write again.
          lastSaveTime = saveStartTime;

          Intent savedIntent = new Intent();

          savedIntent.setAction("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);

          broadcastManager.sendBroadcast(savedIntent);

          savingFilename = "";

          if ( queuedFilename != null && queuedFilename.length() > 0 )
          {
            startLoading(queuedFilename);
            queuedFilename = "";
          }
        }
      }

      if ( "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action) )
      {
        String fileName = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

        if ( fileName != null && fileName.equals(savingFilename) )
        {
          broadcastCancelled(fileName);

          savingFilename = "";

          if ( queuedFilename != null && queuedFilename.length() > 0 )
          {
            startLoading(queuedFilename);
            queuedFilename = "";
          }
        }
      }

      if ( "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action) )
      {
        String fileName = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

        if ( fileName != null && fileName.equals(savingFilename) )
        {
          broadcastError();

          savingFilename = "";

          if ( queuedFilename != null && queuedFilename.length() > 0 )
          {
            startLoading(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }

  // Handles AudioCacheLoader replies. A LOADED reply with a filename and no MERGE_AND_DELETE is an
  // ordinary load, used only if the file is still the active one. With MERGE_AND_DELETE, a map
  // loaded for another file is merged into the active map's place, and that other file is then
  // deleted and flagged as not found.
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    public AudioCacheLoaderReceiver()
    {

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ( "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action) )
      {
        String filename = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

        if ( filename == null || filename.length() == 0 ||
                intent.getBooleanExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false) )
        {
          boolean loadedNewMap = false;

          // Nothing happens here for an empty name, for the active file itself, or when no map was
          // registered under the name.
          if ( filename != null && filename.length() > 0 && !filename.equals(currentFilename) )
          {
            AudioCacheMap audioCache =
                    getCache(filename);

            if ( audioCache != null )
            {
              if ( audioCache != null )
              {
                audioCache.deleteListener = cacheListener;
                audioCache.statusListener = statusListener;

                if ( audioCache != cache && cache != null )
                {
                  audioCache.mergeFrom(cache);
                }

                cache = audioCache;

                // The loaded map, now holding the old entries as well, is registered under the
                // active file's name, so the next save writes the merged result there.
                putCache(currentFilename, cache);
              }

              File file = getFileStreamPath(filename);

              final String filePath = file.getAbsolutePath();

              if ( file.exists() )
              {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                {
                  @Override
                  public final void onComplete(boolean success)
                  {
                    // The merged file is no longer needed; the result is ignored
                  }
                }).execute(filePath);
              }

              // Flags the name so isNotFound reports it from now on, and drops its registry entry,
              // so the absorbed file is not used again.
              markNotFound(AudioCacheService.this, filename);

              if ( filename != null && filename.length() > 0 )
              {
                if ( cacheMaps != null )
                {
                  cacheMaps.remove(filename);
                }
              }

              loadedNewMap = true;
            }
          }

          if ( loadedNewMap )
          {
            // Marks the merged map as unsaved so the next saveIfChanged writes it.
            lastChangeTime = System.currentTimeMillis();

            broadcastLoaded(filename);
          }
        }
        else
        {
          if ( filename.equals(currentFilename) )
          {
            // Merges the entries of the map that was active while loading into the loaded map, so
            // states set during the load are kept.
            selectCache(filename, true);

            if ( filename.equals(queuedFilename) )
            {
              queuedFilename = "";
            }

            // The loaded-and-merged map counts as changed, so it is written back at the next
            // saveIfChanged.
            lastChangeTime = System.currentTimeMillis();

            broadcastLoaded(filename);
          }

          if ( filename.equals(loadingFilename) )
          {
            loadingFilename = "";
          }
        }
      }

      if ( "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action) )
      {
        String fileName = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

        if ( fileName != null && fileName.equals(loadingFilename) )
        {
          broadcastCancelled(fileName);

          loadingFilename = "";
        }
      }

      if ( "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) )
      {
        String fileName = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);

        // For a merge request a missing file is simply flagged; otherwise an error is broadcast if
        // it was the running load.
        if ( mergeAndDelete )
        {
          markNotFound(AudioCacheService.this, fileName);
        }
        else
        {
          if ( fileName != null && fileName.equals(loadingFilename) )
          {
            broadcastError();

            loadingFilename = "";
          }
        }
      }

      if ( "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action) )
      {
        String fileName = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);

        // Errors from merge requests are dropped; only a failure of the running load is reported.
        if ( !mergeAndDelete )
        {
          if ( fileName != null && fileName.equals(loadingFilename) )
          {
            broadcastError();

            loadingFilename = "";
          }
        }
      }
    }
  }

  // Handles AudioCacheUpdater replies for downloads that finished under another cache file. SAVED
  // sends any autoplay intent, sends DOWNLOADED, and releases the pending key and one foreground
  // count. CANCELLED and ERROR release them only for a key that was pending.
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    public AudioCacheUpdaterReceiver()
    {

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ( "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action) )
      {
        String fromURIString = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

        if ( fromURIString != null && fromURIString.length() > 0 )
        {
          String toPath = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");

          boolean autoplay = intent.getBooleanExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
          if ( autoplay )
          {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");

            if ( autoplayIntent != null )
            {
              try
              {
                autoplayIntent.send();
              }
              catch ( PendingIntent.CanceledException e )
              {

              }
            }
          }

          // Read before the key is removed, which would make isPending false.
          boolean wasQueued = isPending(fromURIString);

          if ( pendingKeys != null )
          {
            pendingKeys.remove(fromURIString);
            if ( pendingKeys.isEmpty() )
            {
              pendingKeys = null;
            }
          }

          broadcastDownloaded(fromURIString, toPath);

          if ( wasQueued )
          {
            --foregroundCount;
            if ( foregroundCount <= 0 )
            {
              foregroundCount = 0;

              saveIfChanged();

              stopForeground(true);
            }
          }
        }
      }

      if ( "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action) )
      {
        String fromURIString = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

        if ( fromURIString != null && fromURIString.length() > 0 )
        {
          // Keys that were never pending here leave foregroundCount unchanged.
          boolean wasQueued = isPending(fromURIString);

          if ( wasQueued )
          {
            if ( pendingKeys != null )
            {
              pendingKeys.remove(fromURIString);
              if ( pendingKeys.isEmpty() )
              {
                pendingKeys = null;
              }
            }

            --foregroundCount;
            if ( foregroundCount <= 0 )
            {
              foregroundCount = 0;

              saveIfChanged();

              stopForeground(true);
            }
          }
        }
      }

      if ( "com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action) )
      {
        String fromURIString = intent.getStringExtra("com.Valvifen.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

        if ( fromURIString != null && fromURIString.length() > 0 )
        {
          // As with CANCELLED, only a pending key releases a foreground count; no error is
          // broadcast for this reply.
          boolean wasQueued = isPending(fromURIString);

          if ( wasQueued )
          {
            if ( pendingKeys != null )
            {
              pendingKeys.remove(fromURIString);
              if ( pendingKeys.isEmpty() )
              {
                pendingKeys = null;
              }
            }

            --foregroundCount;
            if ( foregroundCount <= 0 )
            {
              foregroundCount = 0;

              saveIfChanged();

              stopForeground(true);
            }
          }
        }
      }
    }
  }
}
