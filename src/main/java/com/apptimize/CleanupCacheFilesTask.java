/*
 * Deletes each file in the image cache directory whose name is not the cache file name of a URI in
 * the given set. All wanted names are computed first through ImageDownloader.getCacheFileName,
 * then the directory listing is checked against them.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class CleanupCacheFilesTask extends Task {
  final Set neededUris;
  final ImageDownloader downloader;

  CleanupCacheFilesTask(ImageDownloader downloader, Set set) {
    this.downloader = downloader;
    this.neededUris = set;
  }

  @Override
  public void run() {
    boolean debugMode = BitmapLoader.abortFlag;
    // With an empty set no name can match, so each listed file is deleted, unless abortFlag stops
    // the loop after the first file.
    Set fileNames = new HashSet();

    for (URI uri : (Set<URI>) neededUris) {
      fileNames.add(downloader.getCacheFileName(uri));
      if (debugMode) break;
    }

    // Disk writes are allowed for the listing and the deletes. The previous thread policy is
    // restored in finally, even if either step throws.
    StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
    try {
      File[] files = ImageDownloader.getCacheDir(downloader.cacheLocation).listFiles();
      for (int i = 0, n = files.length; i < n; i++) {
        File file = files[i];
        if (!fileNames.contains(file.getName()))
          file.delete();
        if (debugMode) break;
      }
    } finally {
      StrictMode.setThreadPolicy(oldPolicy);
    }
  }
}
