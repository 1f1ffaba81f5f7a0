// A stand-in for the chat framework's class com.eva.android.widget.ImageLoader (the framework
// cannot be had here): the AsyncBitmapLoader for pictures, cached in the folder given.
package com.eva.android.widget;

public class ImageLoader extends AsyncBitmapLoader {
    public ImageLoader(String cacheDir) {
        super(cacheDir);
    }
}
