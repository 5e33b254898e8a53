package com.fenviren.juzamma;

/** The error statuses of a playlist manager that a screen reports. */
enum PlaylistError {
	ERROR_SAVING, ERROR_LOADING, ERROR_EXPANDING
}
