package com.calrivio.djremix.nolemot;

final class Audioplayer_1607100196_6fce8bd18c$17 implements TrackTagsListener {
	final Audioplayer_1607100196_6fce8bd18c owner;
	final AudioItem item;

	Audioplayer_1607100196_6fce8bd18c$17(Audioplayer_1607100196_6fce8bd18c owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTagsLoaded(TrackTags media) {
		// Dialog 3 is removed before dialog 2 is shown, so only one of them is up at a time.
		this.owner.removeDialog(3);
		Audioplayer_1607100196_6fce8bd18c.access$5300(this.owner);
		this.owner.infoTitle = this.item.title;
		// With no metadata, the fields are blanked so values from an earlier item are not shown.
		if(media != null) {
			this.owner.infoArtist = media.artist;
			this.owner.infoAlbum = media.album;
			this.owner.infoGenre = media.genre;
		}
		else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoGenre = "";
		}

		this.owner.infoComment = "";
		this.owner.infoPath = this.item.path;
		Audioplayer_1607100196_6fce8bd18c.access$5100(this.owner);
		// All info fields are filled before infoReady is set and dialog 2 is shown, so the dialog
		// sees complete data.
		this.owner.infoReady = true;
		Audioplayer_1607100196_6fce8bd18c.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
