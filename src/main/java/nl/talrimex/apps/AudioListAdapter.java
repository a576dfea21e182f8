/*
 * Binds a Playlist to a RecyclerView through RowHolder. getItemCount and onBindViewHolder read the
 * playlist directly, and each holder passes taps and context menu requests to the two listeners,
 * along with its adapter position. The playlist's current index and playerState decide which row
 * shows the play or pause icon. Those icons are redrawn only when the adapter is notified, as
 * setPlaylist does.
 */
package nl.talrimex.apps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist a row per track, marking the current one with the player's state. A tap on a
 * row goes to the item click listener; a long press opens the row's context menu, which the
 * context menu listener fills and which gets the offline copy entries (groups 11 to 19, the row's
 * position as item id) for a track that can be kept offline.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /** The offline copy entries: group and title of each. */
    private static final int[][] CACHE_ENTRIES = {
        { 11, R.string.audio_context_menu_download_and_play },
        { 12, R.string.audio_context_menu_download },
        { 13, R.string.audio_context_menu_cancel_download },
        { 14, R.string.audio_context_menu_play },
        { 16, R.string.audio_context_menu_pause },
        { 17, R.string.audio_context_menu_stop },
        { 18, R.string.audio_context_menu_restart },
        { 19, R.string.audio_context_menu_delete_copy } };

    /**
     * The row layout needs views with the ids row_title, row_description and row_state, because
     * RowHolder casts them and onBindViewHolder uses them without checks.
     */
    private final int rowLayoutResId;
    /**
     * May be null, and then the list shows no rows; onBindViewHolder relies on it being set
     * whenever the count is above zero.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also redraws the state icon of the current track.
        notifyDataSetChanged();
    }

    /**
     * Returns null instead of reading from a missing playlist.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A track with a null or empty title shows its URI instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // GONE instead of INVISIBLE, so a row without a description shrinks to the height of its
        // title.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // Every row except the current one is drawn as Stopped, so at most one row shows an icon.
        AudioService.State state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.State.Stopped;
        // INVISIBLE keeps the icon's space, so the titles stay aligned; Preparing shows the play
        // icon, like Playing.
        holder.state.setVisibility(state == AudioService.State.Stopped ? View.INVISIBLE : View.VISIBLE);
        holder.state.setImageResource(state == AudioService.State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is passed on as RecyclerView reports it at the moment of the tap.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The listener fills the menu first, so the offline copy entries come after its own
            // entries.
            contextMenuListener.onCreateItemContextMenu(menu, position);
            AudioItem item = playlist != null ? playlist.getItem(position) : null;
            // Only web tracks that are not live streams get the entries; assets, local files and
            // streams get only the listener's items.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                for (int[] entry : CACHE_ENTRIES) {
                    // The row's position goes in as the item id, so a selection handler reads the
                    // track from getItemId and the action from getGroupId.
                    menu.add(entry[0], position, Menu.NONE, entry[1]);
                }
            }
        }
    }
}
