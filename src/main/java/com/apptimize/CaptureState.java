/*
 * Holds per-capture settings for a ScreenCapture owner. It starts disabled at scale 1.0, and count
 * is shared by all instances.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class CaptureState {
    public boolean enabled;
    public double scale;
    public static int count;
    public ByteArrayOutputStream stream;
    public Rect bounds;
    final ScreenCapture owner;

    public CaptureState(ScreenCapture owner) {
        this.owner = owner;
        enabled = false;
        scale = 1.0;
    }

}
