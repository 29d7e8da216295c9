package com.mivorio.dev704580.app868486;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's metadata off the main thread and hands it to the listener on the main
 * thread: the metadata found, ShoutcastMetadata.empty() when the track has none, or the failure
 * with its code when none could be had. A cancelled task tells the listener nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, ShoutcastMetadata> {

    /** The server's answer is no Shoutcast status line, or the address can give none. */
    public static final int ERROR_NO_STATUS = -1;
    /** The server could not be reached, or the track not read; asking again may work. */
    public static final int ERROR_UNREADABLE = -2;
    /** The server answered with an HTTP error status. */
    public static final int ERROR_HTTP_STATUS = -3;

    public interface Listener {
        void onMetadataLoaded(ShoutcastMetadata metadata);

        /**
         * Called instead of onMetadataLoaded when the fetch failed: url is the address asked
         * (null for an asset), the one a screen keeps in lastBadHtml so that a stream that gives
         * no status is not asked again; code is one of the ERROR_ codes. A listener that does not
         * handle failures gets the empty metadata, as for a track with nothing to show.
         */
        default void onMetadataFailed(String url, int code) {
            onMetadataLoaded(ShoutcastMetadata.empty());
        }
    }

    private final Listener listener;
    private String failedUrl;
    private int failureCode;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    /** Records that the fetch of url failed with code; doInBackground returns what this gives. */
    protected ShoutcastMetadata failed(String url, int code) {
        failedUrl = url;
        failureCode = code;
        return ShoutcastMetadata.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (listener == null)
            return;
        if (failureCode != 0)
            listener.onMetadataFailed(failedUrl, failureCode);
        else
            listener.onMetadataLoaded(metadata != null ? metadata : ShoutcastMetadata.empty());
    }

    /**
     * The tags of a retriever whose data source is set: the song title "Artist - Title" (or the
     * part there is), the bit rate in kbit/s, and each tag on its own ("" when missing). Empty
     * when the track has no tag and no bit rate.
     */
    static ShoutcastMetadata fromRetriever(MediaMetadataRetriever retriever) {
        String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        String genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        boolean hasTitle = title.length() > 0;
        boolean hasArtist = artist.length() > 0;
        if ((title + artist + album + year + genre).length() == 0 && bitrate == null)
            return ShoutcastMetadata.empty();
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        metadata.songTitle = hasArtist && hasTitle ? artist + " - " + title : hasTitle ? title : artist;
        metadata.title = title;
        metadata.artist = artist;
        metadata.album = album;
        metadata.year = year;
        metadata.genre = genre;
        if (bitrate != null) {
            try {
                metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException ignore) {
            }
        }
        return metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
