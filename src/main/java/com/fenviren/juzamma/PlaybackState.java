/*
 * Playlist stores one of these values as it is given, starting at Stopped.
 */
package com.fenviren.juzamma;

/** The player state a playlist shows. */
enum PlaybackState {
	Preparing, Stopped, Playing, Paused
}
