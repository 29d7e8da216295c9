package com.mivorio.dev704580.app868486;

final class Audio461336StreamInfoListener implements MetadataTask.Listener {
    final Audio461336 owner;
    final AudioItem item;

    Audio461336StreamInfoListener(Audio461336 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onMetadataFailed(String url, int errorCode) {
        // Only error codes -3 and -1 keep the url. Other codes are dropped.
        if(errorCode == MetadataTask.ERROR_HTTP_STATUS || errorCode == MetadataTask.ERROR_NO_STATUS) {
            this.owner.lastBadHtml = url;
        }
        // The dialog still opens, with no stream figures.
        MetadataTask.Listener.super.onMetadataFailed(url, errorCode);

    }
}
