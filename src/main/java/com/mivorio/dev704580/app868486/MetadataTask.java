package com.mivorio.dev704580.app868486;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's metadata off the main thread and hands it to the listener on the main
 * thread: the metadata found, or ShoutcastMetadata.empty() when none could be had. A cancelled
 * task tells the listener nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, ShoutcastMetadata> {

    public interface Listener {
        void onMetadataLoaded(ShoutcastMetadata metadata);
    }

    private final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (listener != null)
            listener.onMetadataLoaded(metadata != null ? metadata : ShoutcastMetadata.empty());
    }

    /**
     * The tags of a retriever whose data source is set: "Artist - Title" (or the part there is)
     * and the bit rate in kbit/s. Empty when the track has neither.
     */
    static ShoutcastMetadata fromRetriever(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        boolean hasTitle = title != null && title.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        if (!hasTitle && !hasArtist && bitrate == null)
            return ShoutcastMetadata.empty();
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        metadata.songTitle = hasArtist && hasTitle ? artist + " - " + title : hasTitle ? title : hasArtist ? artist : "";
        if (bitrate != null) {
            try {
                metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException ignore) {
            }
        }
        return metadata;
    }
}
