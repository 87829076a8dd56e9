/*
 * An IntentService job that reads a saved cache map and registers it with AudioCacheService under
 * its file name; a missing file is reported, not treated as an error.
 */
package com.teltelio.songs.lasthits;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private map file FILENAME into a new map registered under that name. Broadcasts
 * LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with FILENAME and MERGE_AND_DELETE as sent.
 */
public class AudioCacheLoader extends AudioCacheMap.FileService {

  public AudioCacheLoader() {
    super("AudioCacheLoader", false);
  }

  @Override
  String handle(Intent request) throws IOException {
    // FILENAME is both the app-private file that is read and the name the map is registered under.
    String filename = request.getStringExtra("com.teltelio.songs.lasthits.extra.FILENAME");
    try {
      AudioCacheService.registerCacheMap(filename, readFile(filename));
      return "LOADED";
    } catch (FileNotFoundException e) {
      return "FILE_NOT_FOUND";
    }
  }
}
