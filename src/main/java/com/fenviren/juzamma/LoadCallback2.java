/*
 * Declares the two outcomes of a stream status load; exactly one of them is called for each load
 * that is not cancelled.
 */
package com.fenviren.juzamma;

/**
 * Receives what MetadataLoader loads for a live stream. It is called on the loader's own
 * thread, so an implementation posts its work to the UI thread.
 */
interface LoadCallback2 {
	void onDataLoaded(LoadedTrack track);

	/**
	 * @param url the stream address the loader was given
	 * @param errorCode MetadataLoader.ERROR_NO_PAGE, ERROR_UNREACHABLE or ERROR_BAD_PAGE
	 */
	void onLoadError(String url, int errorCode);
}
