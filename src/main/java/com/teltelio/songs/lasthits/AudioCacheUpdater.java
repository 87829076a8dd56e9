/*
 * An IntentService job that records one finished download in a saved cache map and writes the map
 * back; it works whether or not a map is registered under that name.
 */
package com.teltelio.songs.lasthits;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded, with PATH's file, in the map saved as AUDIO_CACHE_FILENAME
 * (the registered map, else the one in that file, else a new one) and writes that file.
 * Broadcasts SAVED, ERROR or CANCELLED with the request's extras. Started with
 * startForegroundService.
 */
public class AudioCacheUpdater extends AudioCacheMap.FileService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater", true);
  }

  @Override
  String handle(Intent request) throws IOException {
    String filename = request.getStringExtra("com.teltelio.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
    String key = request.getStringExtra("com.teltelio.songs.lasthits.extra.KEY");
    // A registered map is changed in place, so the service sees the update too; otherwise only the
    // file gets it.
    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    if (map == null)
      try {
        map = readFile(filename);
      } catch (FileNotFoundException e) {
        map = new AudioCacheMap(null);
      }
    // Only the file's name is stored, and the map rebuilds the full path from its directory.
    // Example: PATH "/x/songs/a.mp3" stores "a.mp3".
    map.setFilename(key, new File(request.getStringExtra("com.teltelio.songs.lasthits.extra.PATH")).getName());
    map.setInCache(key, true);
    map.setStatus(key, CacheItem.Status.DOWNLOADED);
    writeFile(filename, map);
    return "SAVED";
  }
}
