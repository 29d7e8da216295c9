/*
 * Shows dialog 2 for an item when no track info is available: only the item's title and
 * description are filled in, and the other fields are cleared to empty strings.
 */
package com.mivorio.dev704580.app868486;

final class Audio459790$18 implements Runnable {
    final Audio459790 activity;
    final AudioItem item;

    Audio459790$18(Audio459790 audio459790, AudioItem audioItem) {
        this.activity = audio459790;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio459790.access$4500(this.activity);
        // Unlike the callback that has track info, this calls access$4700 before the fields are
        // filled and before trackInfoReady is set.
        Audio459790.access$4700(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio459790.access$4300(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
