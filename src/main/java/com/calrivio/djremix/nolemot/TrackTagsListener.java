package com.calrivio.djremix.nolemot;

public interface TrackTagsListener {
    void onTagsLoaded(TrackTags tags);
}
