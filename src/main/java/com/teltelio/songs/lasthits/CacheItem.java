/*
 * A mutable record held in AudioCacheMap; a new item has an empty file name, is not in the cache,
 * and is READY with progress 0.
 */
package com.teltelio.songs.lasthits;

/**
 * One cached song: the name of its file in the cache directory, whether that file is in the
 * cache, and the state and progress of its download.
 */
final class CacheItem {

  enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  String filename = "";
  boolean inCache;
  Status status = Status.READY;
  int progress;

  static CacheItem empty() {
    return new CacheItem();
  }
}
