/*
 * Stands in for real image loading: every loadDrawable call records its URI and returns the same
 * 1x1 placeholder. A caller can then read back with getUris which images were asked for since the
 * last reset. Recording, reading and clearing share the object's lock.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

class UriRecordingSettings implements ViewSettings {
    final BitmapLoader bitmapLoader;
    private Bitmap placeholderBitmap; // 1x1 bitmap backing the placeholder drawable
    private BitmapDrawable placeholderDrawable;
    private List<URI> recordedUris;

    UriRecordingSettings(BitmapLoader bitmapLoader) {
        this.bitmapLoader = bitmapLoader;
        this.recordedUris = new ArrayList();
        this.placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        // getResources reads bitmapLoader, so the loader must be assigned before this line runs.
        this.placeholderDrawable = new BitmapDrawable(getResources(), this.placeholderBitmap);
    }

    public synchronized void reset() {
        this.recordedUris.clear();
    }

    public synchronized List<URI> getUris() {
        // A copy, so callers can iterate over it while more loads are recorded.
        return new ArrayList(this.recordedUris);
    }

    // not part of ViewSettings
    public void setDrawable(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI toUri(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized Drawable loadDrawable(URI uri) {
        // Duplicates are kept, in call order.
        this.recordedUris.add(uri);
        return this.placeholderDrawable;
    }

    @Override
    public Resources getResources() {
        return this.bitmapLoader.getResources();
    }
}
