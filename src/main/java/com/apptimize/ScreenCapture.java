package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayOutputStream;

// The screenshot settings and maker: draws a window's view into a Bitmap at the shot scale (while
// screenshots are enabled) and encodes shots as PNG; its CaptureState keeps the last shot's bounds and bytes.
class ScreenCapture {
    final CaptureState state = new CaptureState(this);

    synchronized Bitmap capture(View view) {
        if (!state.enabled || view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        int width = Math.max(1, (int) (view.getWidth() * state.scale));
        int height = Math.max(1, (int) (view.getHeight() * state.scale));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale((float) state.scale, (float) state.scale);
        view.draw(canvas);
        state.bounds = new Rect(0, 0, view.getWidth(), view.getHeight());
        CaptureState.count++;
        return bitmap;
    }

    synchronized byte[] encode(Bitmap bitmap) {
        state.stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, state.stream);
        return state.stream.toByteArray();
    }
}
