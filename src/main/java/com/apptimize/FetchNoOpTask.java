/*
 * Task whose run does nothing; it only holds the BitmapLoader given to it.
 */
package com.apptimize;

class FetchNoOpTask extends Task {
  final BitmapLoader loader;

  FetchNoOpTask(BitmapLoader loader) {
    this.loader = loader;
  }

  @Override
  public void run() {}
}
