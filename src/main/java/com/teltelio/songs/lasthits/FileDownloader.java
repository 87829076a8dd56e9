/*
 * An IntentService that downloads one URL per request into a file and reports each stage as a
 * local broadcast on "com.teltelio.songs.lasthits.FileDownloader.broadcast.<result>", with the
 * request's extras copied. The body goes to a sibling .part file, which is renamed onto the target
 * only when the copy loop ends without a cancel. Requests run one at a time on the service's
 * worker thread. onDestroy sets a volatile flag that the copy loop checks between reads.
 */
package com.teltelio.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH (HTTP GET with ACCEPT_HEADER as Accept). With OVERWRITE false an
 * existing file is kept and reported DOWNLOADED. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES; at most every 250 ms), DOWNLOADED, ERROR (ERROR_MESSAGE: an HTTP error, a type in
 * UNACCEPTABLE_MIME_TYPES, an I/O failure) or CANCELLED (destroyed midway), each with the request's
 * extras. The file is written as TO_PATH.part and renamed when complete.
 */
public class FileDownloader extends IntentService {

  /**
   * Written on the main thread by onDestroy and read by the loop on the worker thread; volatile
   * makes the change visible to it.
   */
  private volatile boolean cancelled;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent request) {
    File file = new File(request.getStringExtra("com.teltelio.songs.lasthits.extra.TO_PATH"));
    // OVERWRITE defaults to true, so only an explicit false keeps an existing file, and then
    // nothing is fetched.
    if (!request.getBooleanExtra("com.teltelio.songs.lasthits.extra.OVERWRITE", true) && file.exists()) {
      broadcast(request, "DOWNLOADED");
      return;
    }
    broadcast(request, "DOWNLOADING");
    // Example: TO_PATH "/c/a.mp3" is written as "/c/a.mp3.part".
    File part = new File(file.getPath() + ".part");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(request.getStringExtra("com.teltelio.songs.lasthits.extra.FROM_URI")).openConnection();
      // 15 s to connect and 30 s between reads; a timeout raises an IOException, which is reported
      // as ERROR.
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      String accept = request.getStringExtra("com.teltelio.songs.lasthits.extra.ACCEPT_HEADER");
      if (accept != null)
        connection.setRequestProperty("Accept", accept);
      int code = connection.getResponseCode();
      // Integer division keeps only the status class: 200 and 206 give 2 and pass, while 304 gives
      // 3 and fails.
      if (code / 100 != 2) {
        error(request, "HTTP " + code + " " + connection.getResponseMessage());
        return;
      }
      String type = connection.getContentType();
      ArrayList<String> unacceptable = request.getStringArrayListExtra("com.teltelio.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES");
      if (type != null && unacceptable != null)
        for (String bad : unacceptable)
          if (type.split(";")[0].trim().equalsIgnoreCase(bad)) {
            error(request, "Unacceptable content type " + type);
            return;
          }
      // total is -1 when the server sends no length, and it is sent as is in TOTAL_BYTES.
      long total = connection.getContentLengthLong(), done = 0, nextProgress = 0;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
        byte[] buffer = new byte[16384];
        int n;
        // The flag is checked before each read, so after a cancel at most the chunk already being
        // read is written.
        while (!cancelled && (n = in.read(buffer)) > 0) {
          out.write(buffer, 0, n);
          done += n;
          long now = SystemClock.elapsedRealtime();
          // nextProgress starts at 0, so the first chunk always reports; later reports are at
          // least 250 ms apart, and the final byte count may go unreported.
          if (now >= nextProgress) {
            nextProgress = now + 250;
            Intent progress = intent(request, "PROGRESS");
            progress.putExtra("com.teltelio.songs.lasthits.extra.PROGRESS_BYTES", done);
            progress.putExtra("com.teltelio.songs.lasthits.extra.TOTAL_BYTES", total);
            LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
          }
        }
      }
      // A cancel leaves the target untouched; the .part file is dropped in finally.
      if (cancelled)
        broadcast(request, "CANCELLED");
      else if (part.renameTo(file))
        broadcast(request, "DOWNLOADED");
      else
        error(request, "Unable to write " + file);
    } catch (IOException e) {
      // Covers connect, read and write failures, timeouts included; the message is the exception's
      // toString.
      error(request, e.toString());
    } finally {
      // Drops a partial file; after the rename there is none.
      part.delete();
      if (connection != null)
        connection.disconnect();
    }
  }

  /**
   * Every result action shares this prefix; receivers filter on the full action plus
   * CATEGORY_DEFAULT.
   */
  private Intent intent(Intent request, String result) {
    Intent intent = new Intent("com.teltelio.songs.lasthits.FileDownloader.broadcast." + result);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(request.getExtras());
    return intent;
  }

  private void broadcast(Intent request, String result) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent(request, result));
  }

  private void error(Intent request, String message) {
    Intent intent = intent(request, "ERROR");
    intent.putExtra("com.teltelio.songs.lasthits.extra.ERROR_MESSAGE", message);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
