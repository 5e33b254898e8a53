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
	public final void onLoadError(String itemName, int errorCode) {
		// Only codes -3 and -1 record the item name in lastBad7Html; all other codes change
		// nothing.
		switch (errorCode) {
			case -3:
			case -1:
				activity.lastBad7Html = itemName;
				break;
			default:
				break;
		}
	}
}
