package com.calrivio.djremix.nolemot;

final class Audioplayer_1607182465_1fc0fe4062$17 implements TrackTagsListener
{
	final Audioplayer_1607182465_1fc0fe4062 activity;
	final AudioItem item;
	
	Audioplayer_1607182465_1fc0fe4062$17(Audioplayer_1607182465_1fc0fe4062 x0, AudioItem x1)
	{
		activity = x0;
		item = x1;
	}

	@Override
	public final void onTagsLoaded(TrackTags tags)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		Audioplayer_1607182465_1fc0fe4062.access$5300(activity);
		activity.infoTitle = item.title;
		// Missing tags become empty strings, so the info fields are never null.
		if (tags != null) {
			activity.infoArtist = tags.artist;
			activity.infoAlbum = tags.album;
			activity.infoYear = tags.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoFileName = item.fileName;
		Audioplayer_1607182465_1fc0fe4062.access$5100(activity);
		activity.trackInfoLoaded = true;
		Audioplayer_1607182465_1fc0fe4062.access$5500(activity);
		activity.showDialog(2);
	}
}
