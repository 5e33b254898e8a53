/*
 * Read by Playlist, where SHUFFLE takes effect only once shuffle() is called.
 */
package com.fenviren.juzamma;

/** The order in which a playlist plays its tracks. */
enum PlayOrder {
	SEQUENTIAL, SHUFFLE
}
