/*
 * Rows are inflated from audio_list_item by onCreateViewHolder and filled by onBindViewHolder from
 * the playlist item at each position. The listeners get the position the row was bound with.
 * setPlaylist swaps the list and rebinds every row.
 */
package com.zenrelor.el.jaylani.sonlikaer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The track list: one row per playlist item with its title and description, and a mark on the
 * playlist's current track. A tap and a long press go to the screen's listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView currentIndicator;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_title_text);
            description = itemView.findViewById(R.id.track_description_text);
            currentIndicator = itemView.findViewById(R.id.track_current_indicator);
        }
    }

    /**
     * Assigning this field directly, unlike setPlaylist, does not redraw the rows.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;

    public AudioListAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params, but attachToRoot is false because RecyclerView adds
        // the row itself.
        return new TrackHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A track without a title shows its URI, as describeTrack does when sharing it.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(item.description);
        // GONE lets a row without a description shrink to the title alone.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the mark's room in every row, so rows differ only in
        // whether the mark is shown.
        holder.currentIndicator.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);

        // The listener gets the index into the playlist as it was at bind time, which the screen
        // uses to pick the track.
        holder.itemView.setOnClickListener(v -> clickListener.onItemClick(position));
        // A long press opens the row's context menu, which the screen fills.
        holder.itemView.setOnCreateContextMenuListener((menu, v, info) -> contextMenuListener.onCreateItemContextMenu(menu, position));
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows, so onBindViewHolder is never called while it is null.
        return playlist != null ? playlist.size() : 0;
    }
}
