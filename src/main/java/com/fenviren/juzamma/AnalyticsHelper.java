/*
 * Holds one initialize call, which does nothing, so calling it has no effect.
 */
package com.fenviren.juzamma;

/**
 * Stand-in for the analytics service the app once reported to: it starts nothing and sends
 * nothing.
 */
final class AnalyticsHelper {
	private AnalyticsHelper() {
	}

	static void initialize() {
	}
}
