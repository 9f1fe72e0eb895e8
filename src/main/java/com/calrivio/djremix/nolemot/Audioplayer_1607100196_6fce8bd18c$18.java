package com.calrivio.djremix.nolemot;

final class Audioplayer_1607100196_6fce8bd18c$18 implements Runnable {
	final Audioplayer_1607100196_6fce8bd18c owner;
	final AudioItem item;

	Audioplayer_1607100196_6fce8bd18c$18(Audioplayer_1607100196_6fce8bd18c owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audioplayer_1607100196_6fce8bd18c.access$5300(this.owner);
		Audioplayer_1607100196_6fce8bd18c.access$5500(this.owner);
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoGenre = "";
		this.owner.infoComment = "";
		this.owner.infoPath = this.item.path;
		Audioplayer_1607100196_6fce8bd18c.access$5100(this.owner);
		this.owner.infoReady = true;
		this.owner.showDialog(2);
	}
}
