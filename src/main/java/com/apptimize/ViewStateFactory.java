/*
 * The first argument is always null, and a drawable that is not a BitmapDrawable, or a null
 * drawable, yields a null second argument.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

// Makes the image property value of a drawable that a view shows.
class ViewStateFactory {
    static BitmapDrawableValue fromDrawable(Drawable drawable) {
        return new BitmapDrawableValue(null, drawable instanceof BitmapDrawable ? (BitmapDrawable) drawable : null);
    }
}
