/*
 * Abstract base for turning a response stream into a T; the url, body, hash and name fields start
 * null for callers to fill in, and each parser keeps its NetworkClient.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

abstract class StreamParser<T> {

  public abstract T parse(InputStream response) throws IOException;

  public String url;
  public String body;
  public String hash;
  public String name;

  final NetworkClient outer;

  StreamParser(NetworkClient client) {
    outer = client;
    url = null;
    body = null;
    hash = null;
    name = null;
  }
}
