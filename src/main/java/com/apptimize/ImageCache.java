/*
 * touch records a URI under the instance lock. put records the URI and writes the bytes to a file
 * named by ImageDownloader.getCacheFileName. pruneUnused copies the set while holding the lock and
 * hands the copy to a CleanupCacheFilesTask on a background thread, so the task never reads the
 * live set while touch changes it.
 */
package com.apptimize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

// The disk side of BitmapLoader's images: stores fetched image bytes in the ImageDownloader's cache
// directory, remembers the URIs in use, and prunes the files of all others.
class ImageCache {
    private static final String TAG = ImageCache.class.getSimpleName();

    private final BitmapLoader loader;
    private final Set<URI> usedUris = new HashSet<URI>();

    /**
     * The second argument is ignored.
     */
    ImageCache(BitmapLoader loader, Object unused) {
        this.loader = loader;
    }

    synchronized void touch(URI uri) {
        usedUris.add(uri);
    }

    /**
     * The URI is recorded before the write, so it stays in the used set even when the write fails.
     * Only touch takes the lock; the file write runs outside it.
     */
    void put(URI uri, byte[] bytes) {
        touch(uri);
        ImageDownloader files = loader.loader;
        File file = new File(ImageDownloader.getCacheDir(files.cacheLocation), files.getCacheFileName(uri));
        // try-with-resources closes the stream even when the write throws; a failure is only
        // logged.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            Logger.warn(TAG, "Can't cache the image of " + uri, e);
        }
    }

    static void pruneUnused(ImageCache cache) {
        Set<URI> used;
        synchronized (cache) {
            // The copy is taken under the same lock as touch, so the task receives a consistent
            // snapshot.
            used = new HashSet<URI>(cache.usedUris);
        }
        ThreadUtils.execute(TAG, new CleanupCacheFilesTask(cache.loader.loader, used));
    }
}
