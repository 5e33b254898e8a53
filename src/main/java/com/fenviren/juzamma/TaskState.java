/*
 * Tracks a storage task; PlaylistStorage ends it as FINISHED, FAILED or CANCELLED.
 */
package com.fenviren.juzamma;

/** The state of a PlaylistStorage or PlaylistExpander task. */
enum TaskState {
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
