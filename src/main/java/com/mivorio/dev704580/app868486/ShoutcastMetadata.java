package com.mivorio.dev704580.app868486;

/**
 * What is known of a track or stream for the track info dialog: the song title and the
 * Shoutcast server's figures (status 1 while the stream is on air, listener counts, bit rate in
 * kbit/s). empty() stands for "nothing found".
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
