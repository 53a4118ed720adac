/*
 * Each capture reads the CaptureState's flag and scale while holding this object's lock, so two
 * captures never draw at the same time. encode does not depend on that state and works on any
 * bitmap.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.ByteArrayOutputStream;

// The screenshot maker: while its CaptureState has screenshots enabled, draws a window's view into a
// Bitmap at the state's scale (counting the shots), and encodes shots as PNG.
class ScreenCapture {
    final CaptureState state = new CaptureState(this);

    synchronized Bitmap capture(View view) {
        // A disabled state, a null view, or a view not yet laid out (zero width or height) gives
        // null, which callers must expect.
        if (!state.enabled || view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        // Each side is scaled and floored but kept at least 1: 1080 at scale 0.5 gives 540, and 3
        // at scale 0.1 gives 1 instead of 0, a size createBitmap would reject.
        int width = Math.max(1, (int) (view.getWidth() * state.scale));
        int height = Math.max(1, (int) (view.getHeight() * state.scale));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The canvas uses the same scale, so the full-size view draws into the smaller bitmap.
        canvas.scale((float) state.scale, (float) state.scale);
        view.draw(canvas);
        CaptureState.count++;
        return bitmap;
    }

    byte[] encode(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}
