package com.mivorio.dev704580.app868486;

/**
 * What is known of a track or stream for the track info dialog: the song title and the
 * Shoutcast server's figures (status 1 while the stream is on air, listener counts, bit rate in
 * kbit/s), and for a file its own tags (title, artist, album, year, genre; "" when the file has
 * none, and always "" for a stream). empty() stands for "nothing found".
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
    String title = "";
    String artist = "";
    String album = "";
    String year = "";
    String genre = "";

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getGenre() {
        return genre;
    }
}
