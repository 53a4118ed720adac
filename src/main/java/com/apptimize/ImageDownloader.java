/*
 * download queues an ImageDownloadTask on the executor, which calls downloadNow. downloadNow first
 * decodes the cached file for the URI and, only if that gives no bitmap, fetches the URI over
 * HTTP. Bytes that decode to a bitmap are saved through ImageCache.put, so the next request for
 * that URI is served from disk. The callback is told only on success; failures are logged and get
 * no callback.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

// Fetches the images that changes name by http(s) URI: from the disk cache if there, else over the
// network into the cache; each bitmap goes to the DownloadCallback with the id of its request.
class ImageDownloader {
    private static final String TAG = ImageDownloader.class.getSimpleName();
    private static final String CACHE_DIR = "image-cache";
    /**
     * Used for both the connect and the read timeout, in milliseconds (30 seconds each).
     */
    private static final int TIMEOUT_MILLIS = 30000;

    final File cacheLocation;
    private final DownloadCallback callback;
    private final ExecutorService executor;
    private final ImageCache imageCache;

    ImageDownloader(DownloadCallback callback, Context context, ExecutorService executor, NetworkStatus networkStatus,
                  ImageCache imageCache) {
        this.callback = callback;
        // The image directory lives under the app's cache directory, which Android may clear when
        // storage runs low.
        this.cacheLocation = context.getCacheDir();
        this.executor = executor;
        this.imageCache = imageCache;
    }

    /**
     * mkdirs runs on every call so the directory exists before any read or write; it has no effect
     * when the directory is already there.
     */
    static File getCacheDir(File cacheLocation) {
        File dir = new File(cacheLocation, CACHE_DIR);
        dir.mkdirs();
        return dir;
    }

    /**
     * A name-based UUID of the URI's UTF-8 text. The same URI always maps to the same file name,
     * and the name contains only hex digits and dashes.
     */
    String getCacheFileName(URI uri) {
        return UUID.nameUUIDFromBytes(uri.toString().getBytes(StandardCharsets.UTF_8)).toString();
    }

    Bitmap getCachedBitmap(URI uri) {
        File file = new File(getCacheDir(cacheLocation), getCacheFileName(uri));
        // A missing file gives null. A file that BitmapFactory can't decode also gives null, which
        // makes downloadNow fetch the image again.
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    // fetches on the executor (ImageDownloadTask runs downloadNow)
    void download(URI uri, int requestId) {
        executor.execute(new ImageDownloadTask(this, uri, requestId));
    }

    /**
     * Runs on the calling thread and blocks on the network; download is the asynchronous entry
     * point.
     */
    void downloadNow(URI uri, int requestId) {
        Bitmap bitmap = getCachedBitmap(uri);
        if (bitmap == null) {
            try {
                // A non-HTTP URI such as file: fails this cast with ClassCastException, which the
                // RuntimeException catch below turns into a log line.
                HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // getInputStream throws an IOException for an HTTP error status such as 404, which
                // is logged below.
                try (InputStream in = connection.getInputStream()) {
                    byte[] bytes = IoUtils.readAll(in);
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // Only bytes that decode are cached, so an error page or a non-image body
                    // never reaches the disk.
                    if (bitmap != null) {
                        imageCache.put(uri, bytes);
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | RuntimeException e) {
                Logger.warn(TAG, "Can't download " + uri, e);
            }
        }
        // Both a failed fetch and a body that doesn't decode end here, without a callback.
        if (bitmap == null) {
            Logger.warn(TAG, "No image at " + uri);
            return;
        }
        // Runs on the thread that ran downloadNow, which is the executor's thread when the request
        // came through download.
        callback.onDownloaded(uri, bitmap, requestId);
    }
}
