package com.calrivio.djremix.nolemot;

import android.widget.Toast;

final class Audioplayer_1607100196_6fce8bd18c$19 implements Runnable {
	final Audioplayer_1607100196_6fce8bd18c owner;

	Audioplayer_1607100196_6fce8bd18c$19(Audioplayer_1607100196_6fce8bd18c owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
