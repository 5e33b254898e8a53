/*
 * Builds its list from SCREENS, reading each screen's label from the manifest, and appends one
 * store entry after them. A click maps its position straight back to SCREENS, so the list order
 * and the array order must match, and the store entry is always the last position.
 */
package com.fenviren.juzamma;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: lists the audio screens by their labels, then the store link.
 */
public class Launcher extends ListActivity {
	/**
	 * The order here is the order shown. A screen added here must also be in the manifest, or
	 * onCreate throws.
	 */
	static final Class<?>[] SCREENS = {Audio138199.class, Audio138200.class, Audio138202.class, Audio138204.class, Audio138205.class, Audio138213.class};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PackageManager pm = getPackageManager();
		List<CharSequence> entries = new ArrayList<CharSequence>();
		for (Class<?> screen : SCREENS) {
			try {
				entries.add(pm.getActivityInfo(new ComponentName(this, screen), 0).loadLabel(pm));
			} catch (PackageManager.NameNotFoundException e) {
				// Fails at start rather than showing a list whose positions no longer match
				// SCREENS.
				throw new IllegalStateException(screen + " is not in the manifest", e);
			}
		}
		entries.add(getString(R.string.rate_this_app));
		setListAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, entries));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position just past the screens is the store entry; with six screens, that is
		// position 6.
		if (position < SCREENS.length) {
			startActivity(new Intent(this, SCREENS[position]));
		} else {
			new Market100024().runIntent(this);
		}
	}
}
