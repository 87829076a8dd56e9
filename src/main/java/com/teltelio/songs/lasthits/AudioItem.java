/*
 * An immutable value for one song that the activity lists, plays and reads info for; its file is
 * the key used to look the song up in the cache.
 */
package com.teltelio.songs.lasthits;

/**
 * One song of a playlist: the URL of its file, its title, its description and its MIME type.
 */
final class AudioItem {
    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
