package com.mivorio.dev704580.app868486;

final class Audio461343$18 implements Runnable {
    final Audio461343 argsArgument;
    final AudioItem itemArgument;

    Audio461343$18(Audio461343 argsArgument, AudioItem itemArgument) {
        this.argsArgument = argsArgument;
        this.itemArgument = itemArgument;
    }

    @Override
    public final void run() {
        argsArgument.removeDialog(3);
        argsArgument.endTrackInfoFetch();
        argsArgument.scrollTrackInfoToTop();
        // This gives the same result as the callback with null metadata: title and description
        // from the item, every other field empty.
        argsArgument.infoTitle = itemArgument.title;
        argsArgument.infoArtist = "";
        argsArgument.infoAlbum = "";
        argsArgument.infoGenre = "";
        argsArgument.infoComment = "";
        argsArgument.infoDescription = itemArgument.description;
        argsArgument.bindTrackInfo();
        argsArgument.trackInfoShown = true;
        argsArgument.showDialog(2);
    }
}
