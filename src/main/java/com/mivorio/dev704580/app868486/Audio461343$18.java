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
        Audio461343.access$4500(argsArgument);
        Audio461343.access$4700(argsArgument);
        // This gives the same result as the callback with null metadata: title and description
        // from the item, every other field empty.
        argsArgument.infoTitle = itemArgument.title;
        argsArgument.infoArtist = "";
        argsArgument.infoAlbum = "";
        argsArgument.infoGenre = "";
        argsArgument.infoComment = "";
        argsArgument.infoDescription = itemArgument.description;
        Audio461343.access$4300(argsArgument);
        argsArgument.trackInfoShown = true;
        argsArgument.showDialog(2);
    }
}
