package com.mivorio.dev704580.app868486;

  /**
   * Passes a successful result to owner.showTrackInfo.
   */
  final class Audio461326$16 implements MetadataTask.Listener {
		final Audio461326 owner;
		final com.mivorio.dev704580.app868486.AudioItem item;
    
  	Audio461326$16(Audio461326 owner, com.mivorio.dev704580.app868486.AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
   
	@Override
	public final void onMetadataLoaded(ShoutcastMetadata result) {
		owner.showTrackInfo(item, result);
    }
    
	@Override
	public final void onMetadataFailed(String s, int code) {
        // Only codes -3 and -1 keep the failure text.
        if (code == -3 || code == -1)
            owner.lastBadHtml = s;
        // The dialog still opens, with empty stream info, as for a stream that gives none.
        owner.showTrackInfo(item, ShoutcastMetadata.empty());
    }
}
