/*
 * Tells AudioService whether a move to the next track came from the user or from the end of a
 * track.
 */
package com.fenviren.juzamma;

/** Why a playlist moves on: the user asked (MANUAL) or the track ended (AUTOMATIC). */
enum AdvanceMode {
	MANUAL, AUTOMATIC
}
