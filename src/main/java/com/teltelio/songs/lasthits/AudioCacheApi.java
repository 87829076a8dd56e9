/*
 * Operations that a client bound to AudioCacheService calls to start downloads, look up cached
 * files by source URI and follow status changes.
 */
package com.teltelio.songs.lasthits;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService uses.
 */
interface AudioCacheApi {

  interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
  }

  boolean download(String fromUri, boolean forceReload, boolean autoPlay, PendingIntent autoPlayIntent);

  boolean hasFile(String fromUri);

  String getFilePath(String fromUri);

  /** Every item status change of the current map is forwarded to listener; null stops it. */
  void setStatusListener(StatusListener listener);
}
