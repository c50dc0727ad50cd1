// Stand-in for the image chooser library's result, for running the app here; not the real library.
package com.kbeanie.imagechooser.api;

public class ChosenImage {

    private final String mFileThumbnail;

    ChosenImage(String fileThumbnail) {
        mFileThumbnail = fileThumbnail;
    }

    public String getFileThumbnail() {
        return mFileThumbnail;
    }
}
