/*
 * Creates a bitmap through the DisplayMetrics overload of Bitmap.createBitmap, with the NewApi
 * lint warning suppressed.
 */
package com.apptimize;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

class BitmapCompat {

   @SuppressLint({"NewApi"})
   public static Bitmap createBitmap(DisplayMetrics display, int width, int height, Bitmap.Config config) {

         return Bitmap.createBitmap(display, width, height, config);

   }
}
