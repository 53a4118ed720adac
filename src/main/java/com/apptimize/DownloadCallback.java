/*
 * Forwards each finished download straight to BitmapLoader.onBitmapLoaded with the same URI,
 * bitmap and request id. The second constructor argument is not kept.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

// Hands each bitmap that the ImageDownloader fetched to its BitmapLoader.
class DownloadCallback {
    private final BitmapLoader loader;

    DownloadCallback(BitmapLoader loader, Object unused) {
        this.loader = loader;
    }

    void onDownloaded(URI uri, Bitmap bitmap, int requestId) {
        loader.onBitmapLoaded(uri, bitmap, requestId);
    }
}
