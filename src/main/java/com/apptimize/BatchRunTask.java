/*
 * Takes the callback list stored under one batch number in the loader's callbacksById map and runs
 * each entry as a Task.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;

class BatchRunTask extends Task {
  final int batchNumber;
  final BitmapLoader loader;

  BatchRunTask(BitmapLoader loader, int batchNumber) {
    this.loader = loader;
    this.batchNumber = batchNumber;
  }

  @Override
  public void run() {
    boolean debugMode = BitmapLoader.abortFlag;

    // The list is removed before it runs, so a batch runs at most once. A missing key yields null
    // and nothing runs.
    List callbacks = (List) loader.callbacksById.remove(Integer.valueOf(batchNumber));
    if (callbacks != null)
      for (Iterator c = callbacks.iterator(); c.hasNext();) {
        ((Task) c.next()).run();
        // When BitmapLoader.abortFlag was set at the start of run, only the first callback runs.
        if (debugMode) break;
      }
  }
}
