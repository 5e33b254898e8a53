/*
 * Adapts a Playlist to a list view. The count and the items come from the playlist, and each row
 * is either inflated from the given layout or reused. setPlaylist swaps the source and tells the
 * view to redraw, so a screen can replace its playlist without a new adapter.
 */
package com.fenviren.juzamma;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a screen's list: one per track of its playlist, from the screen's own row layout
 * (title, description, and an indicator shown on the current track).
 */
final class PlaylistAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int rowLayoutId;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null playlist shows an empty list.
		return (null == playlist) ? 0 : playlist.size();
	}

	@Override
	public AudioItem getItem(int position) {
		return (null == playlist) ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids are not stable when the playlist is swapped.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, so every field is set again below, including the indicator's
		// visibility.
		View row = (null != convertView) ? convertView : inflater.inflate(rowLayoutId, parent, false);
		AudioItem item = getItem(position);
		((TextView) row.findViewById(R.id.row_title)).setText((null != item) ? item.getTitle() : "");
		((TextView) row.findViewById(R.id.row_description)).setText((null != item) ? item.getDescription() : "");
		// INVISIBLE rather than GONE keeps the row's layout the same whether or not the row is
		// current.
		row.findViewById(R.id.row_indicator).setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
		return row;
	}
}
