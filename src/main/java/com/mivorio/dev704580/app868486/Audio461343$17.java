package com.mivorio.dev704580.app868486;

final class Audio461343$17 implements TrackInfoCallback {
    final Audio461343 argsArgument;
    final AudioItem itemArgument;

    Audio461343$17(Audio461343 argsArgument, AudioItem itemArgument) {
        this.argsArgument = argsArgument;
        this.itemArgument = itemArgument;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        argsArgument.removeDialog(3);
        Audio461343.access$4500(argsArgument);
        argsArgument.infoTitle = itemArgument.title;
        // With no metadata the dialog is still shown. Artist, album and genre are set to empty so
        // values from an earlier track never remain.
        if (metadata != null) {
            argsArgument.infoArtist = metadata.artist;
            argsArgument.infoAlbum = metadata.album;
            argsArgument.infoGenre = metadata.genre;
        } else {
            argsArgument.infoArtist = "";
            argsArgument.infoAlbum = "";
            argsArgument.infoGenre = "";
        }
        argsArgument.infoComment = "";
        argsArgument.infoDescription = itemArgument.description;
        Audio461343.access$4300(argsArgument);
        // Set before access$4700 and showDialog(2) run.
        argsArgument.trackInfoShown = true;
        Audio461343.access$4700(argsArgument);
        argsArgument.showDialog(2);
    }
}
