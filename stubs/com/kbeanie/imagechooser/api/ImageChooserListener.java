// Stand-in for the image chooser library's listener, for running the app here; not the real library.
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {

    void onImageChosen(ChosenImage image);

    void onError(String reason);
}
