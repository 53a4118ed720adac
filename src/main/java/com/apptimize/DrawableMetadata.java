/*
 * A JSONObject that fills itself at construction with the bitmap's width and height in pixels. A
 * drawable without a bitmap gives an empty object. The converter argument is unused.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.json.JSONObject;

// The size of the bitmap of an image property value, sent along with its URI.
class DrawableMetadata extends JSONObject {
    DrawableMetadata(BitmapDrawableConverter converter, BitmapDrawable drawable) {
        Bitmap bitmap = drawable.getBitmap();
        if (bitmap != null) {
            put("width", bitmap.getWidth());
            put("height", bitmap.getHeight());
        }
    }
}
