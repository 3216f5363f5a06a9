/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the playlist's size,
 * items and current index. Each ViewHolder passes taps and context-menu requests to the two
 * listeners, along with its adapter position. setPlaylist redraws every row. The adapter does not
 * watch the playlist's current index, so when only that index changes, rows keep their old
 * highlight until they are rebound.
 */
package com.fenviro.soolking;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one title a row, the current track bold on a highlight. A tap plays
 * the row's track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface OnItemClickListener
	{
		void onTrackClick(int position);
	}

	public interface OnItemContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	/**
	 * A translucent black (alpha 0x22, about 13% opaque) painted behind the current row; other
	 * rows get 0, which is fully transparent.
	 */
	private static final int HIGHLIGHT_COLOR = 0x22000000;

	public Playlist playlist;
	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// A null playlist shows as an empty list.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		// A track with a null or empty title shows the file name taken from its URL instead.
		holder.title.setText((item.title != null && item.title.length() > 0) ? item.title : AudioItem.getFileName(item.url));
		boolean current = playlist.isCurrent(position);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Both branches reset typeface and background, because a recycled holder may still carry
		// the bold highlight of the row it showed before.
		holder.title.setBackgroundColor(current ? HIGHLIGHT_COLOR : 0);
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;

		ViewHolder(View view)
		{
			super(view);
			title = view.findViewById(R.id.audio_item_title);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// getAdapterPosition can be NO_POSITION (-1) while a layout is pending, so listeners
			// may receive -1 and should check it.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
