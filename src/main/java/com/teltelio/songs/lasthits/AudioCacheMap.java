/*
 * Keeps per-URI CacheItem records in a map guarded by this object's lock, and serializes them in a
 * flat DataOutput format that FileService subclasses read and write in app-private files. Setters
 * create a missing item; lookups never do, so hasItem tells whether a key was ever set. setStatus
 * calls statusListener without holding the lock, and mergeFrom tells listener of deletions later,
 * from FileDeleter's main-thread callback. FileService wraps one file job in an IntentService and
 * turns its result into a local broadcast.
 */
package com.teltelio.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The cached songs, by source URI: each item's file name in getDirectory(), in-cache flag, status
 * and progress. Touched from the main thread and from worker threads, so every access to the items
 * is synchronized; listeners are called outside the lock.
 */
final class AudioCacheMap {

  interface MapListener {
    void onFileDeleted(String key, String path, boolean deleted);
  }

  static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /** Where songs go. The map has no Context: AudioCacheService.onCreate sets it. */
  static String directory = "";

  /**
   * Told of the files that mergeFrom deletes; when null, nobody is told.
   */
  MapListener listener;
  /**
   * setStatus copies this to a local before testing it, so a concurrent change to null cannot
   * cause a call on null.
   */
  AudioCacheApi.StatusListener statusListener;
  private final Map<String, CacheItem> items = new HashMap<>();

  AudioCacheMap(MapListener listener) {
    this.listener = listener;
  }

  String getDirectory() {
    return directory;
  }

  /**
   * Callers must hold the lock; a new key gets an empty item inserted, which is why every setter
   * creates its key.
   */
  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null)
      items.put(key, item = CacheItem.empty());
    return item;
  }

  synchronized boolean hasItem(String key) {
    return items.containsKey(key);
  }

  /** True when the item is in the cache under a file name. */
  synchronized boolean hasFile(String key) {
    return hasFile(items.get(key));
  }

  private static boolean hasFile(CacheItem item) {
    // An item needs both the in-cache flag and a non-empty file name; a flagged item with an empty
    // name counts as absent.
    return item != null && item.inCache && item.filename.length() > 0;
  }

  /** The item's file in getDirectory(), or "" when it has no file name. */
  synchronized String getFilePath(String key) {
    CacheItem item = items.get(key);
    // Example: directory "/data/songs" and file name "a.mp3" give "/data/songs/a.mp3"; the
    // in-cache flag is not checked here.
    return (item == null || item.filename.length() == 0) ? "" : new File(directory, item.filename).getPath();
  }

  synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    // For a missing key, the fresh empty item is not stored, so changes made to it are lost.
    return (item != null) ? item : CacheItem.empty();
  }

  /** Creates the item when missing; a new or changed status is passed on to statusListener. */
  void setStatus(String key, CacheItem.Status status) {
    CacheItem.Status old;
    synchronized (this) {
      // old is null for a new key, so creating an item always notifies, even with status READY.
      old = items.containsKey(key) ? items.get(key).status : null;
      item(key).status = status;
    }
    AudioCacheApi.StatusListener l = statusListener;
    // Called outside the lock, on the caller's thread.
    if (old != status && l != null)
      l.onStatusChanged(key, status);
  }

  synchronized void setProgress(String key, int progress) {
    item(key).progress = progress;
  }

  synchronized void setInCache(String key, boolean inCache) {
    item(key).inCache = inCache;
  }

  synchronized void setFilename(String key, String filename) {
    item(key).filename = filename;
  }

  /**
   * A safe file name from the URI's last path segment ("song" when it has none), made unique among
   * the map's file names (the key's own included, so a reload gets a fresh file) with "-1", "-2"...
   */
  synchronized String generateFilename(String uri) {
    String name = Uri.parse(uri).getLastPathSegment();
    name = (name == null) ? "" : name.replaceAll("[^\\w.-]", "_").replaceAll("^\\.+", "");
    if (name.length() == 0)
      name = "song";
    // Leading dots are already gone, so dot is either -1 or past the first character. Example:
    // "a.mp3" already used by another item gives "a-1.mp3", then "a-2.mp3" if that is taken too.
    int dot = name.lastIndexOf('.');
    String base = (dot > 0) ? name.substring(0, dot) : name, ext = (dot > 0) ? name.substring(dot) : "";
    Set<String> used = new HashSet<>();
    for (CacheItem item : items.values())
      used.add(item.filename);
    for (int i = 1; used.contains(name); i++)
      name = base + "-" + i + ext;
    return name;
  }

  /**
   * Takes copies of the items of other that this map lacks. Where both hold a file for one key
   * under different names, this map keeps its own and other's file is deleted (FileDeleter, so
   * call it on the main thread), which listener is told of.
   */
  void mergeFrom(AudioCacheMap other) {
    // other's entries are copied under its own lock, which is released before this map's lock is
    // taken, so the two locks are never held together and two maps merging into each other cannot
    // deadlock.
    Map<String, CacheItem> theirs;
    synchronized (other) {
      theirs = new HashMap<>(other.items);
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
        final String key = entry.getKey();
        CacheItem their = entry.getValue(), mine = items.get(key);
        // A missing key gets a field-by-field copy, so the two maps never share a CacheItem.
        if (mine == null) {
          mine = item(key);
          mine.filename = their.filename;
          mine.inCache = their.inCache;
          mine.status = their.status;
          mine.progress = their.progress;
        } else if (hasFile(mine) && hasFile(their) && !mine.filename.equals(their.filename)) {
          // Reached only when both sides have a file under different names; keys where just one
          // side has a file keep this map's item untouched.
          final String path = new File(directory, their.filename).getPath();
          new FileDeleter(deleted -> {
            if (listener != null)
              listener.onFileDeleted(key, path, deleted);
          }).execute(path);
        }
      }
    }
  }

  /** Adds the items written by write. */
  synchronized void read(DataInput in) throws IOException {
    // Items are added to what this map already holds, and a key read twice keeps the later values;
    // a count of zero or less reads nothing.
    for (int count = in.readInt(); count > 0; count--) {
      CacheItem item = item(in.readUTF());
      item.filename = in.readUTF();
      item.inCache = in.readBoolean();
      // An unknown status name throws IllegalArgumentException.
      item.status = CacheItem.Status.valueOf(in.readUTF());
      item.progress = in.readInt();
    }
  }

  /** The file format: the item count, then per item key, file name, in-cache, status, progress. */
  synchronized void write(DataOutputStream out) throws IOException {
    // Fields are written in the order read reads them; changing one without the other makes saved
    // files unreadable.
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeUTF(item.filename);
      out.writeBoolean(item.inCache);
      out.writeUTF(item.status.name());
      out.writeInt(item.progress);
    }
  }

  /**
   * Base of AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater: does one job on an app-private
   * map file and broadcasts its result as "<class name>.broadcast.<result>" with the request's
   * extras. onDestroy while the job runs turns the result into CANCELLED.
   */
  abstract static class FileService extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * True for jobs started with startForegroundService; each of their jobs calls startForeground
     * before doing any work.
     */
    private final boolean foreground;

    FileService(String name, boolean foreground) {
      super(name);
      this.foreground = foreground;
    }

    /** Does the job; returns the result (LOADED, SAVED...). A failure makes it ERROR. */
    abstract String handle(Intent request) throws IOException;

    @Override
    protected final void onHandleIntent(Intent request) {
      // Started with startForegroundService: startForeground must follow soon.
      if (foreground)
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync).build());
      String result;
      try {
        result = handle(request);
      } catch (IOException | IllegalArgumentException e) {
        // IllegalArgumentException: a status name that a corrupt file does not hold.
        result = "ERROR";
      }
      // Example: AudioCacheSaver finishing with SAVED broadcasts
      // "com.teltelio.songs.lasthits.AudioCacheSaver.broadcast.SAVED"; the job's own result is
      // used only when onDestroy has not run first.
      Intent intent = new Intent(getClass().getName() + ".broadcast." + (cancelled ? "CANCELLED" : result));
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The request's extras come back so that receivers can match the answer to its request.
      intent.putExtras(request.getExtras());
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
      cancelled = true;
      super.onDestroy();
    }

    AudioCacheMap readFile(String filename) throws IOException {
      AudioCacheMap map = new AudioCacheMap(null);
      // try-with-resources closes the stream even when read throws; a missing file makes
      // openFileInput throw FileNotFoundException.
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
        map.read(in);
      }
      return map;
    }

    void writeFile(String filename, AudioCacheMap map) throws IOException {
      // MODE_PRIVATE replaces the file's whole content.
      try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
        map.write(out);
      }
    }
  }
}
