/*
 * Reads a song's artist, album and genre with MediaMetadataRetriever, from a local path or from an
 * http or https URL. It returns them with any missing field turned into an empty string, or null
 * when all three are absent.
 */
package com.teltelio.songs.lasthits;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The artist, album and genre that a song's file holds.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String genre;

	/** A field that the song does not hold is empty. */
	private TrackInfo(String artist, String album, String genre) {
		this.artist = (artist != null) ? artist : "";
		this.album = (album != null) ? album : "";
		this.genre = (genre != null) ? genre : "";
	}

	/**
	 * Reads a local file, or a URL when the song is not cached. Returns null when the song holds
	 * none of the three; throws a RuntimeException when it cannot be read. Blocks, so it must run
	 * off the main thread.
	 */
	static TrackInfo read(String source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// URLs use the overload that takes a header map, given here with no headers. Anything
			// else is passed as a path.
			if (source.startsWith("http://") || source.startsWith("https://")) {
				retriever.setDataSource(source, new HashMap<String, String>());
			} else {
				retriever.setDataSource(source);
			}
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			// One field is enough: a song that holds only an artist yields that artist with an
			// empty album and genre.
			if (artist == null && album == null && genre == null) {
				return null;
			}
			return new TrackInfo(artist, album, genre);
		} finally {
			// The retriever is released on every path, including an early return and a thrown
			// exception. Its IOException is swallowed so it cannot replace the result or the
			// original exception.
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to release.
			}
		}
	}
}
