package com.aldatra.anime;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Puts a loaded image on its view, unless the view was rebound to another file meanwhile (its tag
 * names the file it waits for).
 */
public class ImageLoadCallback {

    private final ImageView view;
    private final String file;

    public ImageLoadCallback(ImageView view, String file) {
        this.view = view;
        this.file = file;
    }

    public void onImageLoaded(BitmapDrawable drawable) {
        if (file.equals(view.getTag())) {
            view.setImageDrawable(drawable);
            view.setTag(null);
        }
    }
}
