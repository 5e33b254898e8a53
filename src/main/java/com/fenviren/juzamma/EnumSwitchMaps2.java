package com.fenviren.juzamma;

/**
 * Tables indexed by enum ordinal that give each constant a fixed case number starting at 1.
 * Switches that go through them keep choosing the same branch if constants are reordered.
 */
final class EnumSwitchMaps2 {
	static final int[] $SwitchMap$com$fenviren$juzamma$PlayOrder = new int[PlayOrder.values().length];
	static final int[] $SwitchMap$com$fenviren$juzamma$PlaylistError;
	static final int[] $SwitchMap$com$fenviren$juzamma$PlaybackState;
	static final int[] $SwitchMap$com$fenviren$juzamma$RepeatMode;

	static {
		// Each entry is guarded. A constant missing at run time throws NoSuchFieldError, which is
		// swallowed; its slot stays 0, so only a default branch can match it.
		try {
			$SwitchMap$com$fenviren$juzamma$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$fenviren$juzamma$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		$SwitchMap$com$fenviren$juzamma$PlaylistError = new int[PlaylistError.values().length];
		try {
			$SwitchMap$com$fenviren$juzamma$PlaylistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$fenviren$juzamma$PlaylistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$fenviren$juzamma$PlaylistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		$SwitchMap$com$fenviren$juzamma$PlaybackState = new int[PlaybackState.values().length];
		try {
			$SwitchMap$com$fenviren$juzamma$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$fenviren$juzamma$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$fenviren$juzamma$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$fenviren$juzamma$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		$SwitchMap$com$fenviren$juzamma$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$com$fenviren$juzamma$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$fenviren$juzamma$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$fenviren$juzamma$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
	}
}
