/*
 * Wraps a file-directory lookup and store creation in temporary StrictMode relaxations, so disk
 * access is permitted on the calling thread. createStore runs a FileFlagTask through the
 * coordinator, and the task reports its CachedResponse through a shared AtomicReference. The two
 * public variants differ only in the writable flag they pass.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public class StorageUtils {
    public static final String TAG = StorageUtils.class.getSimpleName();

    public static File getFilesDirSafe(Context context) {
        // the lookup may read from disk, so allow it on this thread
        StrictMode.ThreadPolicy threadPolicy = StrictMode
                .allowThreadDiskReads();
        // The finally block restores the previous policy even if getFilesDir throws.
        try {
            return context.getFilesDir();
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    public static File getFile(Context context, String fileName) {
        return new File(getFilesDirSafe(context), fileName);
    }

    public static CachedResponse createStore(Context context, ConfigProvider config, String key) {
        return createStore(context, config, key, false);
    }

    public static CachedResponse createWritableStore(Context context, ConfigProvider config, String key) {
        return createStore(context, config, key, true);
    }

    private static CachedResponse createStore(final Context context, ConfigProvider config, final String key, final boolean writable) {
        // Starts as null; the task fills it in, and the value is read after execute returns.
        final AtomicReference responseReference = new AtomicReference(null);

        // the task may write to disk, so allow it on this thread
        StrictMode.ThreadPolicy threadPolicy = StrictMode
                .allowThreadDiskWrites();
        try {
            config.getCoordinator().execute(new FileFlagTask(context, key, responseReference, writable));
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }

        // Returns null if the task had not set a response by the time execute returned.
        return (CachedResponse) responseReference.get();
    }
}
