package com.calrivio.djremix.nolemot;

import android.os.Environment;

import java.io.File;

/**
 * One track as the screens list it. Its file is looked for by name in the device's shared Music
 * folder, the folder that the audio cache downloads into too.
 */
public class AudioItem {
    public final String title;
    public final String fileName;
    public final String path;
    public final String description;
    public final String trackType;

    public AudioItem(String title, String fileName, String description, String trackType) {
        this.title = title;
        this.fileName = fileName;
        this.description = description;
        this.trackType = trackType;
        this.path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), fileName).getPath();
    }
}
