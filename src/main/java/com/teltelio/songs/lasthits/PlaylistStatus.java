/*
 * Names each stage of loading, expanding and saving a playlist, with separate error and cancelled
 * outcomes for each.
 */
package com.teltelio.songs.lasthits;

/**
 * The state of the playlist manager's last request, as stored in shared preferences.
 */
enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
