/*
 * A task that sets the clipboard's primary clip; the label is used only in the warning logged when
 * no clipboard service is found.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

// Puts a clip on the device's clipboard (run by DeviceInfoUtils.copyToClipboard).
class ClipboardTask extends Task {
    final Context context;
    final ClipData clip;
    final String label;

    ClipboardTask(Context context, ClipData clip, String label) {
        this.context = context;
        this.clip = clip;
        this.label = label;
    }

    @Override
    public void run() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService may return null; the clip is then dropped with a warning instead of
        // throwing.
        if (clipboard == null) {
            Logger.warn(DeviceInfoUtils.TAG, "no clipboard for " + label);
            return;
        }
        clipboard.setPrimaryClip(clip);
    }
}
