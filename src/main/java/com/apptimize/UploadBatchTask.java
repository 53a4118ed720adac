package com.apptimize;

import java.net.URI;

class UploadBatchTask extends Task {
  final URI uri;
  final int batchNumber;
  final UploadManager uploadManager;

  UploadBatchTask(UploadManager uploadManager, URI uri, int batchNumber) {
    this.uploadManager = uploadManager;
    this.uri = uri;
    this.batchNumber = batchNumber;
  }

  @Override
  public void run() {
    uploadManager.upload(uri, batchNumber);
  }
}
