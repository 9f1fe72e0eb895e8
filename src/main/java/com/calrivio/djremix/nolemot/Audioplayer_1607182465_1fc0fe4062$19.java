package com.calrivio.djremix.nolemot;

import android.widget.Toast;

final class Audioplayer_1607182465_1fc0fe4062$19 implements Runnable
{
	final Audioplayer_1607182465_1fc0fe4062 activity;
	
	Audioplayer_1607182465_1fc0fe4062$19(Audioplayer_1607182465_1fc0fe4062 x0)
	{
		activity = x0;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; the progress dialog is removed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
