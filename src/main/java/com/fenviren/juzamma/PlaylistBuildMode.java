package com.fenviren.juzamma;

/** How PlaylistExpander builds a playlist: AUTOMATIC expands its feed entries into episodes. */
enum PlaylistBuildMode {
	AUTOMATIC
}
