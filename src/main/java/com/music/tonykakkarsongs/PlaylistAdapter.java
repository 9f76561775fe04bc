/*
 * Binds each playlist entry to a RecyclerView row showing its title (or its uri when untitled) and
 * an optional description, and marks the row at the playlist's current index with a tinted
 * background and a bold title. Clicks and context-menu requests go to the two listeners with the
 * position the row holds when the event fires. The playlist field is the shared state behind
 * getItem, getItemCount and binding, and a null playlist counts as empty.
 */
package com.music.tonykakkarsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description, and the current track marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Caches the row's views once per inflated row; either TextView is null when the layout has no
     * view with that id, so binding checks both.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        // The row's own background, restored when it stops being the current track.
        final Drawable defaultBackground;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.item_title);
            descriptionView = (TextView)itemView.findViewById(R.id.item_description);
            // Read at construction, before any bind sets a colour, so this is the layout's own
            // background.
            defaultBackground = itemView.getBackground();
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener itemClickListener;
    private final OnContextMenuListener contextMenuListener;
    /**
     * ARGB tint for the current row, worked out once per adapter.
     */
    private final int currentColor;
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener itemClickListener,
                           OnContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        // The current row is tinted with a quarter of the accent, grey without one.
        int accent = ThemeUtils.getColorAttr(context, R.attr.colorAccent);
        // The accent keeps its RGB and gets alpha 0x40 (64 of 255), so 0xFFFF4081 becomes
        // 0x40FF4081; an accent of 0 gives black at alpha 0x33.
        currentColor = accent != 0 ? (accent & 0x00FFFFFF) | 0x40000000 : 0x33000000;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because no difference between the old and new playlist is
        // computed.
        notifyDataSetChanged();
    }

    /** The item at position, null out of range or without a playlist. */
    public AudioItem getItem(int position) {
        if (playlist == null) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.audio_list_item, parent, false);
        // Final so the anonymous listeners can capture it; they read the position at event time,
        // so a row that has moved reports where it is now.
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // NO_POSITION (-1) is passed on; the listener ignores negative positions.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        // A long press opens the row's context menu.
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    // The position can be NO_POSITION here as well, when the row is being removed.
                    contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Null for a position the playlist cannot serve; the row is then bound with an empty title
        // and no description.
        AudioItem item = getItem(position);
        String title = null;
        String description = null;
        if (item != null) {
            title = item.title;
            // A track without a title shows its uri.
            if (title == null || title.length() == 0) {
                // The uri can itself be null, which leaves the title empty.
                title = item.uri;
            }
            description = item.description;
        }
        if (holder.titleView != null) {
            holder.titleView.setText(title != null ? title : "");
        }
        if (holder.descriptionView != null) {
            if (description != null && description.length() > 0) {
                holder.descriptionView.setText(description);
                holder.descriptionView.setVisibility(View.VISIBLE);
            } else {
                holder.descriptionView.setText("");
                holder.descriptionView.setVisibility(View.GONE);
            }
        }
        // Compared at bind time only, so when the current index changes the affected rows must be
        // rebound for the mark to move.
        boolean current = playlist != null && playlist.getCurrentIndex() == position;
        holder.itemView.setActivated(current);
        if (current) {
            holder.itemView.setBackgroundColor(currentColor);
        } else {
            // Restored because a recycled holder may still carry the tint from an earlier current
            // row.
            ViewCompat.setBackground(holder.itemView, holder.defaultBackground);
        }
        if (holder.titleView != null) {
            // Set on every bind for the same reason, so a reused bold title turns normal again.
            holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
