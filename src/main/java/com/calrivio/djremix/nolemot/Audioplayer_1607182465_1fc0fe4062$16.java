package com.calrivio.djremix.nolemot;

final class Audioplayer_1607182465_1fc0fe4062$16 implements TrackInfoLoader.Listener
{
	final Audioplayer_1607182465_1fc0fe4062 activity;
	final AudioItem item;
	
	Audioplayer_1607182465_1fc0fe4062$16(Audioplayer_1607182465_1fc0fe4062 x0, AudioItem x1)
	{
		activity = x0;
		item = x1;
	}

	@Override
	public final void onLoaded(TrackInfo info)
	{
		Audioplayer_1607182465_1fc0fe4062.access$3300(activity, item, info);
	}
	
	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the message; other errors are dropped.
		if (i == -3 || i == -1) {
			activity.lastErrorMessage = s;
		}
	}
}
