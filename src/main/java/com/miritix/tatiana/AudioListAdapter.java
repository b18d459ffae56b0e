/*
 * Binds a Playlist to a RecyclerView: the row count and each row's content come from the playlist,
 * and a null playlist shows no rows. Each row's click and context-menu listeners are set once,
 * when its holder is created, and read the holder's adapter position only when they fire, so a
 * recycled row reports the index it shows now. setPlaylist swaps the source and asks for every row
 * to be redrawn.
 */
package com.miritix.tatiana;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each. The current track's title is bold, with a mark of
 * whether it plays or is paused. A tap plays a row; a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu contextMenu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
                            Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null when there is no playlist.
     */
    public Object getItem(int index) {
        return (playlist != null) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayoutResId, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
                // removed; the listener gets that value as it is.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Same position lookup as the click, so the menu is built for the row pressed.
                menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Called only for positions below getItemCount, so the playlist is not null here.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        String mark = "";

        // The mark needs both the current index and the player state: a track titled "Intro" at
        // the current index while Playing shows "▶ Intro" in bold, while Paused shows "❚❚ Intro",
        // and in any other state it shows just "Intro", still bold.
        if (current && playlist.playerState == AudioService.PlaybackState.Playing) {
            mark = "\u25B6 ";
        } else if (current && playlist.playerState == AudioService.PlaybackState.Paused) {
            mark = "\u275A\u275A ";
        }
        holder.title.setText(mark + item.title);
        // The typeface is set on every bind, so a recycled row that was bold turns normal again.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    /**
     * Holds the row's two text views, found once, so binding does not search the row again.
     */
    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
        }
    }
}
