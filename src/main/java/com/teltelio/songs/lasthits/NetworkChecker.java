/*
 * Answers whether the device has a connected active network, using the Context stored in a static
 * field, and answers false while no Context has been set.
 */
package com.teltelio.songs.lasthits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks Android's ConnectivityManager whether a network is connected. AudioCacheService hands it
 * the application Context when it is created.
 */
final class NetworkChecker {
  static Context context;

  static boolean isConnected() {
    if (context == null)
      return false;
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing ConnectivityManager and no active network both count as not connected.
    NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
    return info != null && info.isConnected();
  }
}
