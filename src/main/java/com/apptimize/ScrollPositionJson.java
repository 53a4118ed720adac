/*
 * JSONObject that records the given view's horizontal and vertical scroll offsets at construction
 * time.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONObject;

class ScrollPositionJson extends JSONObject {

  final View view;

  final PlainBinding outer;

  ScrollPositionJson(PlainBinding binding, View view) {
    outer = binding;
    this.view = view;
    put("", view.getScrollX());
    put("", view.getScrollY());
  }
}
