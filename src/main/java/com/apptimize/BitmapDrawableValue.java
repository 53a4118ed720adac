/*
 * Pairs a BitmapDrawable with the ViewSettings that supply resources. merge builds a new drawable
 * from this value's bitmap against another value's settings.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

// An image property value as a view holds it: a BitmapDrawable (null if the view shows none), and the
// settings whose resources a drawable made for the view is scaled by.
public class BitmapDrawableValue {
    private ViewSettings settings;
    private final BitmapDrawable drawable;

    public BitmapDrawableValue(ViewSettings settings, BitmapDrawable drawable) {
        this.settings = settings;
        this.drawable = drawable;
    }

    public BitmapDrawable getDrawable() {
        return drawable;
    }

    void applySettings(ViewSettings settings) {
        this.settings = settings;
    }

    // the drawable that puts this value's bitmap on the view whose current value is given
    Drawable merge(BitmapDrawableValue current) {
        // Uses the current value's resources, not this one's, so the bitmap is scaled for the view
        // it goes into; each call returns a new drawable.
        return new BitmapDrawable(current.settings.getResources(), drawable.getBitmap());
    }
}
