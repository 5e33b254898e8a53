/*
 * Names the repeat modes; PlaylistStorage saves and restores one by its name.
 */
package com.fenviren.juzamma;

/** What a playlist does at its end (ALL_TRACKS) or after each track (ONE_TRACK). */
enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
