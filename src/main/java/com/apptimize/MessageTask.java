/*
 * Passes the stored JSON message to ActivityViewTracker.handleMessage, with the tracker read from
 * the SessionListener at the moment run is called.
 */
package com.apptimize;

import org.json.JSONObject;

class MessageTask extends Task {
  final JSONObject obj;
  final SessionListener listener;

  MessageTask(SessionListener listener, JSONObject obj) {
    this.listener = listener;
    this.obj = obj;
  }

  @Override
  public void run() {
    ActivityViewTracker.handleMessage(listener.tracker, obj);
  }
}
