/*
 * An AsyncTask that removes one file; only the first path passed to execute is used.
 */
package com.teltelio.songs.lasthits;

import android.os.AsyncTask;

import java.io.File;

/**
 * execute(path) deletes the file off the main thread and tells the callback, on the main thread,
 * whether it was deleted.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

  interface DeleteCallback {
    void onDeleted(boolean deleted);
  }

  private final DeleteCallback callback;

  FileDeleter(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // delete returns false when the file is missing or cannot be removed.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    callback.onDeleted(deleted);
  }
}
