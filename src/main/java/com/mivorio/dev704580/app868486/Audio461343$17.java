package com.mivorio.dev704580.app868486;

final class Audio461343$17 implements MetadataTask.Listener {
    final Audio461343 argsArgument;
    final AudioItem itemArgument;

    Audio461343$17(Audio461343 argsArgument, AudioItem itemArgument) {
        this.argsArgument = argsArgument;
        this.itemArgument = itemArgument;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        argsArgument.removeDialog(3);
        argsArgument.endTrackInfoFetch();
        argsArgument.infoTitle = itemArgument.title;
        // With no metadata the dialog is still shown. Artist, album and genre are set to empty so
        // values from an earlier track never remain.
        if (metadata != null) {
            argsArgument.infoArtist = metadata.getArtist();
            argsArgument.infoAlbum = metadata.getAlbum();
            argsArgument.infoGenre = metadata.getGenre();
        } else {
            argsArgument.infoArtist = "";
            argsArgument.infoAlbum = "";
            argsArgument.infoGenre = "";
        }
        argsArgument.infoComment = "";
        argsArgument.infoDescription = itemArgument.description;
        argsArgument.bindTrackInfo();
        // Set before scrollTrackInfoToTop and showDialog(2) run.
        argsArgument.trackInfoShown = true;
        argsArgument.scrollTrackInfoToTop();
        argsArgument.showDialog(2);
    }
}
