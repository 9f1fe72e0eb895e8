package com.calrivio.djremix.nolemot;

/**
 * Each listener is bound to one item, so track details go back to the owner together with the item
 * they were requested for.
 */
final class Audioplayer_1607100196_6fce8bd18c$16 implements TrackInfoLoader.Listener {
	final Audioplayer_1607100196_6fce8bd18c owner;
	final AudioItem item;

	Audioplayer_1607100196_6fce8bd18c$16(Audioplayer_1607100196_6fce8bd18c owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo track) {
		Audioplayer_1607100196_6fce8bd18c.access$3300(this.owner, this.item, track);
	}

	@Override
	public final void onError(String fileId, int trackNumber) {
		// Only status codes -3 and -1 record the file id; other codes are ignored.
		if(trackNumber == -3 || trackNumber == -1) {
			this.owner.lastFileId = fileId;
		}
	}
}
