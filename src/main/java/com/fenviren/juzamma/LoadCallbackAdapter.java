package com.fenviren.juzamma;

final class LoadCallbackAdapter implements LoadCallback2 {
	final Audio138205 activity;
	final AudioItem item;

	LoadCallbackAdapter(Audio138205 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDataLoaded(LoadedTrack track) {
		// Forwards the loaded track together with the item it was requested for.
		activity.postTrackInfo(item, track);
	}

	@Override
	public final void onLoadError(String url, int errorCode) {
		// Only a bad or missing status page records the URL in lastBad7Html; all other codes
		// change nothing.
		switch (errorCode) {
			case MetadataLoader.ERROR_BAD_PAGE:
			case MetadataLoader.ERROR_NO_PAGE:
				activity.lastBad7Html = url;
				break;
			default:
				break;
		}
	}
}
