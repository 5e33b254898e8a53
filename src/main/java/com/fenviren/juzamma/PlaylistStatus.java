/*
 * Lists the states a playlist manager moves through while loading, expanding and saving a
 * playlist.
 */
package com.fenviren.juzamma;

/** The status a playlist manager keeps in its preferences and sends with its broadcasts. */
enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
