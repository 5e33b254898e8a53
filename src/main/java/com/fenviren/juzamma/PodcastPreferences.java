/*
 * Reads the playback mode stored under KEY_PLAYBACK_MODE by its enum name; a stored string that
 * names no PlaybackMode makes valueOf throw IllegalArgumentException.
 */
package com.fenviren.juzamma;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
	static final String KEY_PLAYBACK_MODE = "playback_mode";

	private PodcastPreferences() {
	}

	/** The stored playback mode, STREAM when none is stored. */
	public static PlaybackMode getPlaybackMode(Context context) {
		return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name()));
	}
}
