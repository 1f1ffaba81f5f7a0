// A stand-in for the chat framework's class com.eva.android.widget.MediaLoader (the framework
// cannot be had here): the AsyncBitmapLoader for chat media pictures, cached in the folder given.
package com.eva.android.widget;

public class MediaLoader extends AsyncBitmapLoader {
    public MediaLoader(String cacheDir) {
        super(cacheDir);
    }
}
