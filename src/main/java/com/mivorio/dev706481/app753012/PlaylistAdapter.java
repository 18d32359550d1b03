/*
 * Binds a Playlist to RecyclerView rows: the row count and each row's title, weight and background
 * come from the playlist, and its current index gets bold text on the current_row colour. Each
 * RowHolder passes taps to the select listener. A long press first lets the context listener add
 * the screen's entries, then appends actions chosen from the track, the optional CacheSession and
 * the playlist's player state. setPlaylist swaps the data and rebinds every row; setCache only
 * affects menus built after it.
 */
package com.mivorio.dev706481.app753012;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the screen's row layout (a TextView), with the current
 * row marked. A tap selects a row; a long press opens the row's context menu, which the screen
 * fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface OnTrackSelectListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackSelectListener selectListener;
    private final OnTrackContextListener contextListener;
    /**
     * Must name a layout whose root is a TextView, since onCreateViewHolder casts the inflated
     * view to one.
     */
    private final int rowLayout;
    /**
     * May be null: the adapter then reports no rows and builds no playback actions.
     */
    private Playlist playlist;
    /**
     * Null until setCache; while null, no row offers cancel or delete.
     */
    private CacheSession cache;

    public PlaylistAdapter(Context context, OnTrackSelectListener selectListener, OnTrackContextListener contextListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.selectListener = selectListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * notifyDataSetChanged rebinds all rows, so a new current index or player state shows at once.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The offline cache the rows' download actions go by; none until the screen has it. */
    public void setCache(CacheSession cache) {
        this.cache = cache;
    }

    /** The track at the row, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder((TextView) LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Both branches always set typeface and background because holders are recycled: a reused
        // row that had been current would otherwise stay bold and coloured.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.title.setBackgroundColor(current ? context.getResources().getColor(R.color.current_row) : Color.TRANSPARENT);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        RowHolder(TextView title) {
            super(title);
            this.title = title;
            title.setOnClickListener(this);
            title.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read at tap time, so it matches the list even if rows moved
            // since binding.
            selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's entries come first so they sit above the actions appended below.
            contextListener.onCreateTrackContextMenu(menu, position);
            addPlaybackActions(menu, position);
        }
    }

    /**
     * After the screen's own entries, the row's download and playback actions (groups 11 to 19,
     * handled by the screen's onContextItemSelected) that fit the row.
     */
    private void addPlaybackActions(ContextMenu menu, int position) {
        // Rechecks the playlist here because a long press can arrive after setPlaylist(null).
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        // Looked up only when hasItem is true; any track with no cache entry, or no cache at all,
        // leaves cached null.
        CacheItem cached = cache != null && cache.hasItem(item.uri) ? cache.getItem(item.uri) : null;
        // The group id names the action and the item id carries the row, so onContextItemSelected
        // can tell both apart.
        if (item.isDownloadable() && !item.trackType.isLiveStream()) {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            // Cancel appears only while the entry is QUEUED or DOWNLOADING, e.g. a queued track
            // gets groups 11, 12 and 13.
            if (cached != null && (cached.status == CacheItem.CacheStatus.QUEUED || cached.status == CacheItem.CacheStatus.DOWNLOADING)) {
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
        }
        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play_single);
        // Pause and stop are offered only on the current row while the playlist reports Playing; a
        // paused current row gets neither.
        if (playlist.isCurrentIndex(position) && playlist.playerState == AudioService.PlaybackState.Playing) {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_position);
        // Delete only for an entry whose cached flag is set, not for one still queued.
        if (cached != null && cached.cached) {
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
        }
    }
}
