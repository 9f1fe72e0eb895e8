package com.calrivio.djremix.nolemot;

final class Audioplayer_1607182465_1fc0fe4062$18 implements Runnable
{
	final Audioplayer_1607182465_1fc0fe4062 activity;
	final AudioItem item;
	
	Audioplayer_1607182465_1fc0fe4062$18(Audioplayer_1607182465_1fc0fe4062 x0, AudioItem x1)
	{
		activity = x0;
		item = x1;
	}
	
	@Override
	public final void run()
	{
		// The fallback when tags are not available. It shows dialog 2 with the title and file name
		// and empty tag fields.
		activity.removeDialog(3);
		Audioplayer_1607182465_1fc0fe4062.access$5300(activity);
		Audioplayer_1607182465_1fc0fe4062.access$5500(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoFileName = item.fileName;
		Audioplayer_1607182465_1fc0fe4062.access$5100(activity);
		activity.trackInfoLoaded = true;
		activity.showDialog(2);
	}
}
