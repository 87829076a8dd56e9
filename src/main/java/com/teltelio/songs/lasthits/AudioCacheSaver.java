/*
 * An IntentService job, run in the foreground, that writes the map AudioCacheService has
 * registered under a file name back to that app-private file.
 */
package com.teltelio.songs.lasthits;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered as FILENAME to that app-private file. Broadcasts SAVED, ERROR or
 * CANCELLED with FILENAME. Started with startForegroundService.
 */
public class AudioCacheSaver extends AudioCacheMap.FileService {

  public AudioCacheSaver() {
    super("AudioCacheSaver", true);
  }

  @Override
  String handle(Intent request) throws IOException {
    String filename = request.getStringExtra("com.teltelio.songs.lasthits.extra.FILENAME");
    // The map is written as it stands when the job runs, not as it was when the request was sent.
    writeFile(filename, AudioCacheService.getCacheMap(filename));
    return "SAVED";
  }
}
