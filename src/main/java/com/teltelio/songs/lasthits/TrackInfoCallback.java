/*
 * Callback that receives the finished info read for one song.
 */
package com.teltelio.songs.lasthits;

interface TrackInfoCallback {
	/** Runs on the main thread; trackInfo is null when the song holds no info. */
	void onTrackInfo(TrackInfo trackInfo);
}
