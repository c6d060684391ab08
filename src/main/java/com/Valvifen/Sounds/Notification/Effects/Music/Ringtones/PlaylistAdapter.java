/*
 * Binds a Playlist to a RecyclerView, with row positions equal to track indices. The playlist is
 * read again on every bind, so a change to its current index or playback state shows only after
 * the rows are redrawn. setPlaylist swaps the whole playlist. The two listeners get the row's
 * adapter position at the moment of the tap or long press.
 */
package com.Valvifen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// Shows a playlist's tracks, one row a track: its title, and on the current track the playback
// state. A tap selects the track; a long press opens its context menu.
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface ItemClickListener {
		void onPlaylistItemSelected(int index);
	}

	public interface ContextMenuCreator {
		void onPlaylistContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuCreator menuCreator;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ContextMenuCreator menuCreator, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuCreator = menuCreator;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is redrawn, because the new playlist may differ in both length and content.
		notifyDataSetChanged();
	}

	public Object getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist gives zero rows, so onBindViewHolder, which reads the playlist without a
		// null check, is not reached.
		return playlist != null ? playlist.getTrackCount() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// The state shows only on the current track and only while playback is not Stopped.
		boolean showState = playlist.isCurrentIndex(position) &&
				playlist.playbackState != AudioService.PlaybackState.Stopped;
		// Every other row gets an empty string, which also clears text left in a recycled holder.
		holder.state.setText(showState ? playlist.playbackState.name() : "");
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView state;

		ViewHolder(View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			state = row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is being
			// removed or before a layout pass has placed it, and the listener receives that value
			// as it is.
			clickListener.onPlaylistItemSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
			menuCreator.onPlaylistContextMenu(menu, getAdapterPosition());
		}
	}
}
