/*
 * Applies a value captured at construction to one view property by calling ViewBinding.setValue on
 * the given view when run.
 */
package com.apptimize;

import android.view.View;

class PropertyValueTask extends Task {
  final ViewBinding property;
  final View view;
  final Object value;
  final PlainBinding binding;

  PropertyValueTask(PlainBinding binding, ViewBinding property, View view, Object value) {
    this.binding = binding;
    this.property = property;
    this.view = view;
    this.value = value;
  }

  @Override
  public void run() {
    property.setValue(view, value);
  }
}
