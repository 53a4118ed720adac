/*
 * Writes one frame of bytes to the connection's socket and flushes it while holding writeLock, so
 * frames written by concurrent tasks do not interleave.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class WriteFrameTask extends Task {
  final byte[] frame;
  final SocketConnection connection;

  WriteFrameTask(SocketConnection connection, byte[] frame) {
    this.connection = connection;
    this.frame = frame;
  }

  @Override
  public void run() {
    try {
      synchronized (connection.writeLock) {
        // With a null socket the frame is dropped without any report.
        if (connection.socket == null)
          return;

        OutputStream o = connection.socket.getOutputStream();
        o.write(frame);
        o.flush();
      }
    } catch (IOException e) {
      connection.listener.onException(e);
    } catch (RuntimeException e) {
      connection.listener.onException(e);
    }
  }
}
