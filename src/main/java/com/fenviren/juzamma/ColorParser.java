/*
 * Forwards colour strings unchanged to Color.parseColor through one static method, in a class that
 * cannot be instantiated.
 */
package com.fenviren.juzamma;

import android.graphics.Color;

/**
 * Parses "#rrggbb" or "#aarrggbb" (or a colour name); throws IllegalArgumentException on
 * anything else, which the screens catch to keep the layout's colour.
 */
final class ColorParser {
	private ColorParser() {
	}

	static int parseColor(String color) {
		return Color.parseColor(color);
	}
}
