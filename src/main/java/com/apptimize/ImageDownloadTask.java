/*
 * Carries a URI and request id to ImageDownloader.downloadNow, so the cache check, fetch and
 * decode all run on whatever thread runs this task.
 */
package com.apptimize;

import java.net.URI;

class ImageDownloadTask extends Task {
  final URI uri;
  final int requestId;
  final ImageDownloader downloader;

  ImageDownloadTask(ImageDownloader downloader, URI uri, int requestId) {
    this.downloader = downloader;
    this.uri = uri;
    this.requestId = requestId;
  }

  @Override
  public void run() {
    downloader.downloadNow(uri, requestId);
  }
}
