/*
 * Turns an AudioItem into a playable Track. A cached file that still exists on disk is returned at
 * once. Otherwise the item's URL is handed to the cache for download, and the listener waits in
 * pending until the cache's status callback reports DOWNLOADED, ERROR or CANCELLED. The fail
 * method pairs code -3 with the no-connection string and every other code with the download-failed
 * string.
 */
package com.teltelio.songs.lasthits;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Gets a song's file: at once when it is in the cache, else after AudioCacheService downloads it.
 * Each load ends in exactly one onTrackLoaded; a failure first reports onStatus with -1 (failed)
 * or -3 (no connection) and then onTrackLoaded(null).
 */
final class TrackLoader implements AudioCacheApi.StatusListener {

	interface TrackLoadListener {
		void onTrackLoaded(Track track);

		void onStatus(String message, int code);
	}

	private final Context context;
	private AudioCacheApi cache;
	/** The listeners waiting for a download, by the song's URL. */
	private final Map<String, TrackLoadListener> pending = new HashMap<>();

	TrackLoader(Context context) {
		this.context = context;
	}

	/** The bound cache service, or null while none is bound. */
	void setCache(AudioCacheApi cache) {
		this.cache = cache;
		// Registering as the status listener is what lets downloads started by load report back. A
		// null cache makes every later load fail with -1.
		if (cache != null) {
			cache.setStatusListener(this);
		}
	}

	void load(AudioItem item, TrackLoadListener listener) {
		if (cache == null) {
			fail(listener, -1);
		} else if (cache.hasFile(item.file) && new File(cache.getFilePath(item.file)).exists()) {
			listener.onTrackLoaded(new Track(cache.getFilePath(item.file)));
		} else {
			// The listener is registered before download is called and removed again if download
			// refuses, so a refused request leaves nothing waiting.
			pending.put(item.file, listener);
			if (!cache.download(item.file, false, false, null)) {
				pending.remove(item.file);
				// A refusal is reported as -3 only when NetworkChecker finds no connection.
				fail(listener, NetworkChecker.isConnected() ? -1 : -3);
			}
		}
	}

	@Override
	public void onStatusChanged(String key, CacheItem.Status status) {
		TrackLoadListener listener = pending.get(key);
		// Keys this loader did not ask for are ignored. In-between statuses for a waiting key
		// leave it waiting.
		if (listener == null) {
			return;
		}
		if (status == CacheItem.Status.DOWNLOADED) {
			pending.remove(key);
			listener.onTrackLoaded(new Track(cache.getFilePath(key)));
		} else if (status == CacheItem.Status.ERROR || status == CacheItem.Status.CANCELLED) {
			pending.remove(key);
			fail(listener, -1);
		}
	}

	private void fail(TrackLoadListener listener, int code) {
		listener.onStatus(context.getString(code == -3 ? R.string.status_no_connection : R.string.status_download_failed), code);
		listener.onTrackLoaded(null);
	}
}
