/*
 * Has a single value, so every screen uses the same playback mode.
 */
package com.fenviren.juzamma;

/**
 * How the screens have tracks played: streamed from their source.
 */
public enum PlaybackMode {
	STREAM
}
