/*
 * Holds a cached song file path ready to play.
 */
package com.teltelio.songs.lasthits;

/**
 * A song that is ready to play: the path of its file in the cache.
 */
final class Track {
	final String path;

	Track(String path) {
		this.path = path;
	}
}
