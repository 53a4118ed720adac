package com.apptimize;

import java.io.InputStream;

abstract class StreamParser<T> {

  public abstract T parse(InputStream response);

  public String url;
  public String key;
  public String hash;
  public String label;

  final NetworkClient outer;

  StreamParser(NetworkClient client) {
    outer = client;
    url = null;
    key = null;
    hash = null;
    label = null;
  }
}
