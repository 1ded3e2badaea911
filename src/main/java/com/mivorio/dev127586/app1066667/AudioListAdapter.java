/*
 * Binds a Playlist to RecyclerView rows and passes taps and context menu requests to the two
 * listeners as adapter positions. A null playlist shows no rows. setPlaylist swaps the list and
 * redraws every row, because no item-level change notices are sent. Which row is current is read
 * from the playlist when a row is bound, so a new current track shows only once the rows are
 * rebound.
 */
package com.mivorio.dev127586.app1066667;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the screen's row layout, which holds {@code android.R.id.text1}
 * for the title and {@code android.R.id.text2} for the description. The current track's row is
 * activated and its title bold.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface PlaylistItemListener {
        void onTrackSelected(int position);
    }

    public interface PlaylistItemMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * description is null when the row layout has no text2, and onBindViewHolder checks for that.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(android.R.id.text1);
            description = itemView.findViewById(android.R.id.text2);
        }
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistItemMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, PlaylistItemListener itemListener,
            PlaylistItemMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Returns null while no playlist is set.
     */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder, not on every bind, and they read the position at
        // click time, so a recycled row reports the position it now shows.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a row is being
                // removed or the data has changed without a new layout, and that value is passed
                // on unchanged.
                itemListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Assumes a playlist is set; without one getItemCount is 0, so RecyclerView binds no rows.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.title.setText(item.title);
        // The activated state and the typeface are set on every bind, because recycled holders
        // keep the settings of the row they showed before.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (holder.description != null) {
            holder.description.setText(item.description);
            // GONE removes an empty or null description from the layout rather than leaving a
            // blank line.
            holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        }
    }
}
