/*
 * The screen hands in a Playlist and a row layout. RecyclerView sizes the list with getItemCount,
 * makes rows with onCreateViewHolder and fills each one in onBindViewHolder from getItem, the
 * playlist's current index and the AudioCacheService map named CACHE_NAME. Each RowHolder listens
 * to its own row and passes the row's adapter position to the listeners given here. setPlaylist
 * swaps the data, and a null playlist shows as an empty list.
 */
package com.mivorio.dev704580.app868486;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in rows inflated from the screen's row layout: title (bold for the
 * playlist's current track), description, and whether the track is saved in the audio cache. A tap
 * goes to the ItemClickListener; a long press opens the context menu that the ContextMenuListener
 * fills, and its choice arrives in the activity's onContextItemSelected.
 */
public class PlaylistAdapter
    extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /**
     * The cache the screens select in AudioCacheService.
     */
    static final String CACHE_NAME = "audio_cache.dat";
    
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }
    
    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }
    
    private final LayoutInflater inflater;
    /**
     * Either listener may be null; the row then ignores taps, or adds nothing to the context menu.
     */
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * Replaced by setPlaylist and may be null, which getItem and getItemCount treat as an empty
     * list.
     */
    private Playlist playlist;
    
    public PlaylistAdapter(
        Context context,
        ItemClickListener itemClickListener,
        ContextMenuListener contextMenuListener,
        Playlist playlist,
        int rowLayoutId)
    {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }
    
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // No record is kept of which rows changed, so every row is rebound, which also moves the
        // bold title to a new current track.
        notifyDataSetChanged();
    }
    
    /**
     * The track at position, or null when there is none.
     */
    public AudioItem getItem(int position)
    {
        // Guards against both a null playlist and an out-of-range position such as -1, returning
        // null instead of failing.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }
    
    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }
    
    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The parent supplies the row's layout parameters; attachToRoot is false because
        // RecyclerView adds the row itself.
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }
    
    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        if (item == null)
        {
            return;
        }
        
        holder.title.setText(item.title);
        // Rows are recycled, so the typeface is set both ways; otherwise a reused row that once
        // held the current track would stay bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        
        AudioCacheMap cache = AudioCacheService.getMap(CACHE_NAME);
        // This reads the item's downloaded flag, not its state. The marker shows only when the
        // service has a map for CACHE_NAME, the track has a URL and that flag is set.
        boolean saved = cache != null && item.url != null && cache.getItem(item.url).downloaded;
        holder.cacheState.setVisibility(saved ? View.VISIBLE : View.GONE);
    }
    
    
    final class RowHolder
        extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final TextView cacheState;
        
        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            cacheState = (TextView) row.findViewById(R.id.cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }
        
        @Override
        public void onClick(View v)
        {
            if (itemClickListener != null)
            {
                // getAdapterPosition is the row's place in the current data, which can differ from
                // the place it was bound at if the list changed since.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }
        
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            if (contextMenuListener != null)
            {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
