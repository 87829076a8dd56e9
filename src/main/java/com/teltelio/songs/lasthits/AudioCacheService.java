/*
 * Runs a background service that keeps a map of cached audio files keyed by source URI and starts
 * separate services for downloading, saving, loading and updating. It turns the local broadcasts
 * those services send back into its own broadcasts. Requests arrive as direct calls through the
 * bound API or as start-command intents. A download marks its item queued, puts the service in the
 * foreground with a progress notification, and keeps the URI pending until a downloader or updater
 * broadcast reports success, cancellation or error. A static registry maps cache file names to map
 * objects. savingFilename and loadingFilename hold the save and load in flight, and a load asked
 * for during a save waits in queuedFilename.
 */
package com.teltelio.songs.lasthits;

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

public class AudioCacheService extends Service implements AudioCacheApi {

  /**
   * Registry of cache maps by cache file name. It is null until the first registerCacheMap call
   * creates it, so every reader checks for null first.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * The map this service currently serves. setCurrentFile and a merged load replace it, onDestroy
   * sets it to null, and each delegating method checks it for null before use.
   */
  AudioCacheMap cache;
  /**
   * Name of the cache file behind `cache`. Each download is tagged with it, so the downloader
   * receiver can tell whether a result belongs to the map still being served.
   */
  String currentFilename = "";
  /**
   * savingFilename and loadingFilename name the save or load in flight and are empty when idle.
   * Only queuedFilename has an initializer here; onCreate sets the other two to empty.
   * queuedFilename holds one load requested while a save runs, and a later request overwrites an
   * earlier one.
   */
  private String savingFilename, loadingFilename, queuedFilename = "";
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * lastActivityTime is stamped on every item status change and on each completed load.
   * lastSaveTime is stamped when the saver confirms the file in savingFilename. Comparing the two
   * decides whether a save is due.
   */
  private long lastActivityTime, lastSaveTime;
  LocalBroadcastManager broadcastManager;
  /**
   * URIs whose download was started here or reported as downloading and has not yet finished. The
   * set is replaced by null whenever it empties, so null means no pending download.
   */
  private Set<String> pendingDownloads;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Count of downloads started by download(). Completions decrement it, and reaching zero triggers
   * a save if needed and leaves the foreground.
   */
  private int activeDownloads;
  /**
   * Outside listener that gets each item status change after the service has broadcast it.
   */
  private AudioCacheApi.StatusListener statusListener;

  /**
   * Attached to every map the service serves. It turns the map's delete results into a DELETED
   * broadcast, or into an ERROR broadcast with a localized message that names the path.
   */
  private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
    @Override
    public final void onFileDeleted(String key, String path, boolean deleted) {
      if (deleted)
        broadcastDeleted(key, path);
      else
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    }
  };

  /**
   * Attached to every map the service serves. Each status change counts as activity, which makes
   * hasUnsavedChanges true. It is broadcast as STATUS_CHANGE and then passed to statusListener
   * when one is set.
   */
  private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
    @Override
    public final void onStatusChanged(String filename, CacheItem.Status status) {
      lastActivityTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.teltelio.songs.lasthits.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The enum is sent as its name, so a receiver can rebuild it with CacheItem.Status.valueOf.
      intent.putExtra("com.teltelio.songs.lasthits.extra.STATUS", status.name());
      intent.putExtra("com.teltelio.songs.lasthits.extra.FILE", filename);
      broadcastManager.sendBroadcast(intent);
      if (statusListener != null)
        statusListener.onStatusChanged(filename, status);
    }
  };

  /**
   * A null or empty name is ignored. A null map removes the entry; otherwise the map replaces any
   * map already held under that name. Removal needs its own branch because ConcurrentHashMap
   * rejects null values.
   */
  public static void registerCacheMap(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null)
        cacheMaps = new ConcurrentHashMap<>();
      if (map != null)
        cacheMaps.put(filename, map);
      else
        cacheMaps.remove(filename);
    }
  }

  /**
   * Reads the flag that markNotFound stores in the private "AudioCacheService" preferences under
   * "notfound_" plus the file name. It returns false for an empty name or a name never flagged.
   * The caller must pass a non-null name, because length() is called on it directly.
   */
  static boolean wasNotFound(Context context, String filename) {
    boolean wasNotFound = false;
    if (filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        wasNotFound = prefs.getBoolean("notfound_" + filename, false);
      }
    }
    return wasNotFound;
  }

  /**
   * Saves the current map under currentFilename, but only when activity happened after the last
   * confirmed save.
   */
  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      startSaver(currentFilename, cache);
    }
  }

  /**
   * Does nothing for an empty name, a null map, or a name already being saved. For example, while
   * "a" is saving, a second call for "a" is dropped. A call for "b" replaces savingFilename, so a
   * later SAVED broadcast for "a" no longer matches and the saver receiver ignores it.
   */
  private void startSaver(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
      Intent svrIntent = new Intent(this, AudioCacheSaver.class);
      // The map is registered under its name before the saver starts, because the intent carries
      // only the file name.
      registerCacheMap(filename, map);
      svrIntent.putExtra("com.teltelio.songs.lasthits.extra.FILENAME", filename);
      // savingFilename is set before the start call, so a SAVE or LOAD request that arrives
      // meanwhile already sees a save in progress.
      savingFilename = filename;
      ContextCompat.startForegroundService(this, svrIntent);
    }
  }

  /**
   * Returns null for a null or empty name, before any registration, or when nothing is registered
   * under the name.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    AudioCacheMap map = null;
    if (filename != null && filename.length() > 0)
      if (cacheMaps != null)
        map = cacheMaps.get(filename);
    return map;
  }

  /**
   * Stores the flag that wasNotFound reads, using the same preferences file and key. apply()
   * writes the change in the background without waiting.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Example: a save confirmed at 1000 ms followed by a status change at 1500 ms gives true. When
   * the saver confirms again at 2000 ms, this gives false.
   */
  private boolean hasUnsavedChanges() {
    return (lastActivityTime > lastSaveTime);
  }

  /**
   * Built once and reused for the foreground notification and for every progress update, so
   * progress changes only the text and the bar. It uses the "audio_cache" channel that onCreate
   * creates on Android O and later. setOnlyAlertOnce stops the repeated progress updates from
   * alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null)
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
      return notificationBuilder;
  }

  /**
   * Creates the set on first use, to match the null-when-empty rule the receivers apply.
   */
  private void addPendingDownload(String key) {
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<String>();
    pendingDownloads.add(key);
  }

  /**
   * False when nothing is pending or the key is null, so callers need no null checks of their own.
   */
  final boolean isPending(String key) {
    return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
  }

  /**
   * A plain download: no forced reload, no autoplay and no autoplay intent.
   */
  public final boolean downloadFile(String fromUri) {
    return download(fromUri, false, false, null);
  }

  /**
   * Returns true when the URI is already pending, when the file is already on disk, or when a
   * downloader was started. Returns false when there is no map, the URI is empty, or there is no
   * network. If the map lists a file that no longer exists on disk, the code falls through and
   * downloads it again.
   */
  @Override
  public final boolean download(String fromUri, boolean forceReload, boolean autoPlay,
                          PendingIntent autoPlayIntent) {
    // This check comes before everything else, so a repeated request neither starts a second
    // downloader nor raises activeDownloads.
    if (isPending(fromUri)) return true;
    if (cache != null && fromUri != null && fromUri.length() > 0) {
      // The map's record alone is not trusted; the file must also exist before the download is
      // skipped.
      if (!forceReload && cache.hasFile(fromUri)) {
        String toPath = cache.getFilePath(fromUri);
        File f = new File(toPath);
        if (f.exists()) {
          // A file found already cached is marked READY and announced as ALREADY_IN_CACHE instead
          // of DOWNLOADED.
          cache.setStatus(fromUri, CacheItem.Status.READY);
          Intent cachedIntent = new Intent();
          cachedIntent.setAction("com.teltelio.songs.lasthits.AudioCache.broadcast.ALREADY_IN_CACHE");
          cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          cachedIntent.putExtra("com.teltelio.songs.lasthits.extra.FROM_URI", fromUri);
          cachedIntent.putExtra("com.teltelio.songs.lasthits.extra.TO_PATH", toPath);
          broadcastManager.sendBroadcast(cachedIntent);
          return true;
        }
      }
      // When offline, the method returns false with no status change and no broadcast.
      boolean connected = NetworkChecker.isConnected();
      if (connected) {
        cache.setStatus(fromUri, CacheItem.Status.QUEUED);
        File aDir = new File(cache.getDirectory());
        // The cache directory must exist before the downloader writes into it. The mkdirs result
        // is ignored because it is also false when the directory already exists.
        aDir.mkdirs();
        // A fresh file name is generated and stored in the map before getFilePath is read, so
        // TO_PATH points at the new name.
        String destFilename = cache.generateFilename(fromUri);
        cache.setFilename(fromUri, destFilename);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.teltelio.songs.lasthits.extra.FROM_URI", fromUri);
        intent.putExtra("com.teltelio.songs.lasthits.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.teltelio.songs.lasthits.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.teltelio.songs.lasthits.extra.AUTOPLAY", autoPlay);
        // Tags the download with the cache file being served now. When the result comes back, the
        // receiver compares this tag with currentFilename.
        intent.putExtra("com.teltelio.songs.lasthits.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.teltelio.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null)
          intent.putExtra("com.teltelio.songs.lasthits.extra.AUTOPLAY_INTENT", autoPlayIntent);
        intent.putExtra("com.teltelio.songs.lasthits.extra.OVERWRITE", false);
        // The accept header asks for audio, and text/html is passed to the downloader as a MIME
        // type it must not accept.
        ArrayList<String> badMimeTypes = new ArrayList<>();
        badMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.teltelio.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
        // The shared builder's text is cleared so the file name from an earlier progress update is
        // not shown.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The counter is raised before going foreground. Every download reuses the same
        // notification id, so only one notification is shown however many downloads run.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        startService(intent);
        // The URI is marked pending here; the DOWNLOADING broadcast adds it again, and the set
        // ignores the duplicate.
        addPendingDownload(fromUri);
        return true;
      }
    }
    return false;
  }

  @Override
  public final void setStatusListener(AudioCacheApi.StatusListener listener) {
    statusListener = listener;
  }

  /**
   * This and the accessors below forward to the current map and do nothing, or return a neutral
   * value, when no map is held.
   */
  public final void setStatus(String key, CacheItem.Status status) {
    if (cache != null)
      cache.setStatus(key, status);
  }

  public final void setProgress(String key, int progress) {
    if (cache != null)
      cache.setProgress(key, progress);
  }

  /**
   * Returns CacheItem.empty() instead of null when there is no map, so callers can always read the
   * item.
   */
  public final CacheItem getItem(String key) {
    if (cache != null)
      return cache.getItem(key);
    else
      return CacheItem.empty();
  }

  public final void markFile(String key, boolean inCache) {
    if (cache != null)
      cache.setInCache(key, inCache);
  }

  /**
   * Asks whether the map knows the item, which is a different question from hasFile below.
   */
  public final boolean isDownloaded(String fromUri) {
    if (cache != null)
      return cache.hasItem(fromUri);
    else
      return false;
  }

  public final boolean hasFile(String fromUri) {
    if (cache != null) {
      return cache.hasFile(fromUri);
    } else {
      return false;
    }
  }

  /**
   * Returns an empty string, not null, when there is no map.
   */
  public final String getFilePath(String fromUri) {
    if (cache != null)
      return cache.getFilePath(fromUri);
    else
      return "";
  }

  /**
   * Announces that the named cache file has been loaded into the map now in use.
   */
  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.teltelio.songs.lasthits.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.teltelio.songs.lasthits.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Error tied to one item; FILE carries the URI so receivers can match it to that item.
   */
  final void broadcastErrorMessage(String fromUri, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.teltelio.songs.lasthits.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.teltelio.songs.lasthits.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.teltelio.songs.lasthits.extra.FILE", fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Generic error with an empty FILE extra, used when no message is available or a load or save
   * failed.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.teltelio.songs.lasthits.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.teltelio.songs.lasthits.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * DOWNLOADED is sent both for downloads into the current map and for those recorded by the
   * updater.
   */
  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.teltelio.songs.lasthits.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.teltelio.songs.lasthits.extra.FROM_URI", fromUri);
    intent.putExtra("com.teltelio.songs.lasthits.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.teltelio.songs.lasthits.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.teltelio.songs.lasthits.extra.FROM_URI", fromUri);
    intent.putExtra("com.teltelio.songs.lasthits.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent for cancelled loads and cancelled saves alike, with the cache file name.
   */
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.teltelio.songs.lasthits.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.teltelio.songs.lasthits.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * When no map is registered under the name, a fresh map is created, registered and served at
   * once, and the loader is started to fill it. Otherwise the registered map is adopted and given
   * this service's listeners. With deleteNotFound set, it first takes in the entries of the map
   * served until now. currentFilename is updated in both cases.
   */
  final void setCurrentFile(String filename, boolean deleteNotFound) {
    AudioCacheMap registeredCache = getCacheMap(filename);
    if (registeredCache == null) {
      cache = new AudioCacheMap(mapListener);
      cache.statusListener = itemListener;
      registerCacheMap(filename, cache);
      load(filename);
    } else {
      registeredCache.listener = mapListener;
      registeredCache.statusListener = itemListener;
      // Merging is skipped when nothing was served before or when the registered map is already
      // the one in use.
      if (deleteNotFound && cache != null && registeredCache != cache)
        registeredCache.mergeFrom(cache);
      cache = registeredCache;
    }
    currentFilename = filename;
  }

  /**
   * Sets the static context used by NetworkChecker and the cache directory ("audio" under the
   * app's files directory) before any map or download needs them. On Android O and later it
   * creates the low-importance "audio_cache" channel that the notification builder names. Each
   * receiver is registered at most once because of its null guard.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    NetworkChecker.context = getApplicationContext();
    AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel =
          new NotificationChannel("audio_cache",
              getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // The EMPTY sentinel is replaced with a real map, so later setStatus and setFilename calls
    // have somewhere to write.
    if (cache == null || cache == AudioCacheMap.EMPTY)
      cache = new AudioCacheMap(mapListener);
    cache.statusListener = itemListener;

    if (downloaderReceiver == null) {
      IntentFilter fileDownloaderFilter = new IntentFilter("com.teltelio.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
      fileDownloaderFilter.addAction("com.teltelio.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
      fileDownloaderFilter.addAction("com.teltelio.songs.lasthits.FileDownloader.broadcast.PROGRESS");
      fileDownloaderFilter.addAction("com.teltelio.songs.lasthits.FileDownloader.broadcast.CANCELLED");
      fileDownloaderFilter.addAction("com.teltelio.songs.lasthits.FileDownloader.broadcast.ERROR");
      fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      broadcastManager.registerReceiver(downloaderReceiver, fileDownloaderFilter);
    }

    if (saverReceiver == null) {
      IntentFilter saverFilter = new IntentFilter("com.teltelio.songs.lasthits.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.teltelio.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.teltelio.songs.lasthits.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      broadcastManager.registerReceiver(saverReceiver, saverFilter);
      // Starts empty because the field has no initializer and onStartCommand calls length() on it.
      savingFilename = "";
    }

    if (loaderReceiver == null) {
      IntentFilter loaderFilter = new IntentFilter("com.teltelio.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.teltelio.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.teltelio.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.teltelio.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
      loadingFilename = "";
    }

    if (updaterReceiver == null) {
      IntentFilter updaterFilter = new IntentFilter("com.teltelio.songs.lasthits.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.teltelio.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.teltelio.songs.lasthits.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new ServiceBinder that holds this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind, not onBind, when clients bind again.
    return true;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * All receivers are unregistered first, so no saver, loader or downloader result reaches the
   * service while it is being destroyed.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // The save must come before `cache` is cleared, because startSaver reads the map. Detaching
    // the listeners stops the map, which may stay in the static registry, from calling back into
    // this service.
    saveIfChanged();
    if (cache != null) {
      cache.statusListener = null;
      cache.listener = null;
    }
    cache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Dispatches on the intent action. START and SET_ITEM do nothing here. SAVE_CACHE and LOAD_CACHE
   * fall back to currentFilename when no FILENAME extra is given. START_NOT_STICKY means the
   * system does not restart the service by itself after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.teltelio.songs.lasthits.AudioCache.action.START")) {
      // Do nothing.
    } else if (action.equals("com.teltelio.songs.lasthits.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.teltelio.songs.lasthits.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
        filename = currentFilename;
      // With ONLY_IF_CHANGED set, the save is skipped when there has been no activity since the
      // last confirmed save.
      boolean onlyIfChanged = intent.getBooleanExtra("com.teltelio.songs.lasthits.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasUnsavedChanges())
        startSave(filename);
    } else if (action.equals("com.teltelio.songs.lasthits.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.teltelio.songs.lasthits.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
        filename = currentFilename;
      // A load asked for during any save waits in queuedFilename. The saver receiver starts it
      // once the save reports saved, cancelled or error.
      if (savingFilename.length() > 0) queuedFilename = filename; else load(filename);
    } else if (action.equals("com.teltelio.songs.lasthits.AudioCache.action.SET_ITEM")) {
      // Do nothing.
    } else if (action.equals("com.teltelio.songs.lasthits.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.teltelio.songs.lasthits.extra.FROM_URI");
      // The OVERWRITE extra of this request becomes download()'s forceReload flag.
      boolean forceReload = intent.getBooleanExtra("com.teltelio.songs.lasthits.extra.OVERWRITE", false);
      boolean autoPlay = intent.getBooleanExtra("com.teltelio.songs.lasthits.extra.AUTOPLAY", false);
      PendingIntent pendingIntent = intent.getParcelableExtra("com.teltelio.songs.lasthits.extra.AUTOPLAY_INTENT");
      download(fromUri, forceReload, autoPlay, pendingIntent);
    } else if (action.equals("com.teltelio.songs.lasthits.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.teltelio.songs.lasthits.extra.FROM_URI");
      delete(fromUri);
    }
    return Service.START_NOT_STICKY;
  }

  /**
   * Needs a map, a non-empty key, a network connection and a file recorded for the key. The file
   * is deleted off the calling thread by FileDeleter, and its callback clears the in-cache flag
   * and sets READY or broadcasts an error. Returns true once these conditions hold, even when the
   * path is empty or the file is already gone, and false otherwise.
   */
  public final boolean delete(final String filename) {
    if (cache != null && filename != null && filename.length() > 0 && NetworkChecker.isConnected()
        && cache.hasFile(filename)) {
      final String path = cache.getFilePath(filename);
      if (path != null && path.length() > 0) {
        File file = new File(path);
        if (file.exists()) {
          FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public final void onDeleted(boolean success) {
              if (success) {
                // The item is kept in the map but marked as not cached and READY, so it can be
                // downloaded again.
                cache.setInCache(filename, false);
                cache.setStatus(filename, CacheItem.Status.READY);
                broadcastDeleted(filename, path);
              } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
              }
            }
          });
          deleter.execute(path);
          return true;
        }
        // When the file has already vanished from disk, the map is corrected at once and no
        // broadcast is sent.
        cache.setInCache(filename, false);
        cache.setStatus(filename, CacheItem.Status.READY);
      }
      return true;
    }
    return false;
  }

  /**
   * Does nothing for an empty name or while a load of the same name is running. If the name was
   * the queued one, the queue is cleared so the saver receiver does not start it a second time.
   */
  final void load(String filename) {
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
      Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
      loaderIntent.putExtra("com.teltelio.songs.lasthits.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(loaderIntent);
      if (filename.equals(queuedFilename))
        queuedFilename = "";
    }
  }

  /**
   * Saves the map currently in use under the given name.
   */
  final void startSave(String filename) {
    startSaver(filename, cache);
  }

  /**
   * Handles results from the updater service, which the downloader receiver starts for downloads
   * that finished under a cache file other than the current one. SAVED fires any autoplay intent
   * and announces the download. Every outcome releases the URI from pending and lowers
   * activeDownloads, but only when the URI was pending.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean autoPlay;
      String fromUri, path;
      if ("com.teltelio.songs.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        fromUri = intent.getStringExtra("com.teltelio.songs.lasthits.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          path = intent.getStringExtra("com.teltelio.songs.lasthits.extra.PATH");
          autoPlay = intent.getBooleanExtra("com.teltelio.songs.lasthits.extra.AUTOPLAY", false);
          if (autoPlay) {
            PendingIntent pendingIntent = intent.getParcelableExtra("com.teltelio.songs.lasthits.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null)
              try {
                // A cancelled autoplay intent is ignored, so that download simply does not start
                // playback.
                pendingIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
          }
          if (isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              // An empty set goes back to null, keeping the rule that null means no pending
              // downloads.
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(fromUri, path);
            activeDownloads--;
            // Clamped at zero so extra results cannot push the count negative. When the last
            // download ends, unsaved changes are saved, and stopForeground(true) also removes the
            // notification.
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(fromUri, path);
          }
        }
      } else if ("com.teltelio.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        fromUri = intent.getStringExtra("com.teltelio.songs.lasthits.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          if (isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.teltelio.songs.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        fromUri = intent.getStringExtra("com.teltelio.songs.lasthits.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          if (isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles downloader broadcasts. `current` is true when the download's tag matches
   * currentFilename. An untagged or differently tagged result is still applied when the current
   * map already holds its URI. When the tag names another cache file, a successful download is
   * also passed to the updater service.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String fromUri;
      String cacheFilename = intent.getStringExtra("com.teltelio.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
      boolean current = (cacheFilename != null && cacheFilename.equals(currentFilename));
      if ("com.teltelio.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        fromUri = intent.getStringExtra("com.teltelio.songs.lasthits.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
          if (current || cache.hasItem(fromUri)) {
            String path = intent.getStringExtra("com.teltelio.songs.lasthits.extra.TO_PATH");
            cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
            addPendingDownload(fromUri);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.teltelio.songs.lasthits.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.teltelio.songs.lasthits.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("com.teltelio.songs.lasthits.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(downloadingIntent);
          }
      }
      // Marks the item cached and DOWNLOADED, fires autoplay if asked, releases the pending slot
      // and announces the download.
      if ("com.teltelio.songs.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        fromUri = intent.getStringExtra("com.teltelio.songs.lasthits.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (current || cache.hasItem(fromUri)) {
            String path = intent.getStringExtra("com.teltelio.songs.lasthits.extra.TO_PATH");
            cache.setInCache(fromUri, true);
            cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.teltelio.songs.lasthits.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent pendingIntent = intent.getParcelableExtra("com.teltelio.songs.lasthits.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null)
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
            }
            // Evaluated before the URI leaves the pending set, because afterwards isPending would
            // return false and the count would never drop.
            boolean pending = (current || isPending(fromUri));
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(fromUri, path);
            if (pending) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // Can run even after the block above has updated the current map. The updater gets all
          // the downloader's extras plus the cache file name, key and path, so the result can be
          // recorded in the map it was tagged with.
          if (!current) {
            String path = intent.getStringExtra("com.teltelio.songs.lasthits.extra.TO_PATH");
            if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
                path != null && !path.isEmpty()) {
              Intent updateIntent = new Intent("com.teltelio.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null)
                updateIntent.putExtras(intent.getExtras());
              updateIntent.putExtra("com.teltelio.songs.lasthits.extra.AUDIO_CACHE_FILENAME", cacheFilename);
              updateIntent.putExtra("com.teltelio.songs.lasthits.extra.KEY", fromUri);
              updateIntent.putExtra("com.teltelio.songs.lasthits.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }
          }
        }
      } else if ("com.teltelio.songs.lasthits.FileDownloader.broadcast.PROGRESS".equals(action)) {
        fromUri = intent.getStringExtra("com.teltelio.songs.lasthits.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
          if (current || cache.hasItem(fromUri)) {
            long progress = intent.getLongExtra("com.teltelio.songs.lasthits.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.teltelio.songs.lasthits.extra.TOTAL_BYTES", 0);
            String path = intent.getStringExtra("com.teltelio.songs.lasthits.extra.TO_PATH");
            String filename = "";
            // The text shows just the file name: it takes what follows the last '/', else the last
            // '\\', else the whole path. Example: "/files/audio/track12.mp3" gives "track12.mp3".
            if (path != null) {
              int index = path.lastIndexOf('/');
              if (index < 0)
                index = path.lastIndexOf('\\');
              if (index >= 0) {
                filename = path.substring(index + 1);
              } else {
                filename = path;
              }
            }
            // Byte counts set the bar directly. Example: total 5000000 and progress 1250000 show
            // the bar a quarter full.
            Notification notification = getNotificationBuilder().setContentText(filename)
                .setProgress((int) total, (int) progress, false)
                .build();
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
      } else if ("com.teltelio.songs.lasthits.FileDownloader.broadcast.CANCELLED".equals(action)) {
        fromUri = intent.getStringExtra("com.teltelio.songs.lasthits.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
          if (current || cache.hasItem(fromUri)) {
            cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
            boolean pending = (current || isPending(fromUri));
            if (pending) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
                }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
      } else if ("com.teltelio.songs.lasthits.FileDownloader.broadcast.ERROR".equals(action)) {
        fromUri = intent.getStringExtra("com.teltelio.songs.lasthits.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (current || cache.hasItem(fromUri)) {
            cache.setStatus(fromUri, CacheItem.Status.ERROR);
            String errorMessage = intent.getStringExtra("com.teltelio.songs.lasthits.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0)
              broadcastErrorMessage(fromUri, errorMessage);
            else
              broadcastError();
            boolean pending = (current || isPending(fromUri));
            if (pending) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Handles loader results. A LOADED broadcast flagged MERGE_AND_DELETE folds the map loaded from
   * another cache file into the current one. A LOADED broadcast for currentFilename adopts the
   * loaded map. Cancels and errors clear loadingFilename only when they match the load in flight,
   * and merge failures stay silent.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean merged;
      if ("com.teltelio.songs.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.teltelio.songs.lasthits.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          merged = intent.getBooleanExtra("com.teltelio.songs.lasthits.extra.MERGE_AND_DELETE", false);
          if (merged) {
            boolean success = false;
            // The merge is skipped when the loaded name is the current one, which would merge a
            // file into itself.
            if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
              AudioCacheMap newCache = getCacheMap(filename);
              if (newCache != null) {
                newCache.listener = mapListener;
                newCache.statusListener = itemListener;
                if (newCache != cache && cache != null)
                  newCache.mergeFrom(cache);
                cache = newCache;
                registerCacheMap(currentFilename, cache);
                // The merged-away file lives in the app's private files directory. It is deleted
                // in the background, and the delete result is not used.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                  FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public final void onDeleted(boolean deleted) {
                    }
                  });
                  deleter.execute(path);
                }
                // Flagged in preferences so wasNotFound reports it, and dropped from the registry,
                // since its contents now live under currentFilename.
                markNotFound(AudioCacheService.this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null)
                  cacheMaps.remove(filename);
                success = true;
              }
            }
            if (success) {
              // Counting the merge as activity makes hasUnsavedChanges true, so the merged map is
              // saved under the current name by the next saveIfChanged.
              lastActivityTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFilename)) {
            // When a map is registered under this name, setCurrentFile adopts it. Called with
            // true, it merges in the entries the service was holding while the load ran.
            setCurrentFile(filename, true);
            if (filename.equals(queuedFilename))
              queuedFilename = "";
            lastActivityTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFilename = "";
          }
          // Loads that complete under a name that is no longer current still free the slot, so
          // that name can be loaded again.
          if (filename.equals(loadingFilename))
            loadingFilename = "";
        }
      } else if ("com.teltelio.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.teltelio.songs.lasthits.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if ("com.teltelio.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.teltelio.songs.lasthits.extra.FILENAME");
        merged = intent.getBooleanExtra("com.teltelio.songs.lasthits.extra.MERGE_AND_DELETE", false);
        if (merged) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      } else if ("com.teltelio.songs.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.teltelio.songs.lasthits.extra.FILENAME");
        merged = intent.getBooleanExtra("com.teltelio.songs.lasthits.extra.MERGE_AND_DELETE", false);
        if (!merged)
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
      }
    }
  }

  /**
   * Handles saver results, acting only on the save named in savingFilename. SAVED stamps
   * lastSaveTime and broadcasts SAVED, cancel broadcasts CANCELLED and error broadcasts a generic
   * error. Each outcome then clears savingFilename and starts any load queued during the save.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename;
      if ("com.teltelio.songs.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        filename = intent.getStringExtra("com.teltelio.songs.lasthits.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // The time is taken when the save is confirmed, not when it started, and
          // hasUnsavedChanges compares activity against it.
          lastSaveTime = System.currentTimeMillis();
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.teltelio.songs.lasthits.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.teltelio.songs.lasthits.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(savedIntent);
          savingFilename = "";
          // load() runs after savingFilename is cleared, so a later LOAD_CACHE request is no
          // longer queued behind this save.
          if (queuedFilename != null && queuedFilename.length() > 0) {
            load(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.teltelio.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        filename = intent.getStringExtra("com.teltelio.songs.lasthits.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            load(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.teltelio.songs.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        filename = intent.getStringExtra("com.teltelio.songs.lasthits.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            load(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }
}
