/*
 * Brings a view's properties in line with the descriptors in the binding's state. A first pass
 * looks up each descriptor name in the registry and registers the properties found with
 * PlainBinding.setTrackedProperties. A second pass records each original value not yet stored,
 * writes each value that differs, and requests a layout when anything was written. The static
 * initializer fills a three-entry table holding a format string and two log prefixes.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

class ViewPropertySyncTask extends Task {
  private static final String[] decodedStrings;

  // Decodes the obfuscated string constants.
  static {
    // The decoding loop XORs each character with a key chosen by index modulo 5. Step moves from
    // -1 to 1, filling slots 0, 1 and 2 in order before the array is published.
    String[] strings = new String[3];
    String[] target = strings;
    int slot = 0;
    String encoded = "";
    int step = -1;
    decodeAll:
    while (true) {
      int currentStep = step;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;
      // a one-character string is decoded before the length check
      boolean checkLength = length != 1;
      while (true) {
        if (!checkLength) {
          int key;
          switch (index % 5) {
            case 0:
              key = 18;
              break;
            case 1:
              key = 28;
              break;
            case 2:
              key = 73;
              break;
            case 3:
              key = 75;
              break;
            default:
              key = 114;
              break;
          }
          chars[index] = (char) (chars[index] ^ key);
          index++;
          checkLength = true;
          continue;
        }
        if (length <= index) {
          String value = new String(chars).intern();
          switch (currentStep) {
            case 0:
              target[slot] = value;
              target = strings;
              slot = 2;
              encoded = "";
              step = 1;
              continue decodeAll;
            case 1:
              target[slot] = value;
              decodedStrings = strings;
              break decodeAll;
            default:
              target[slot] = value;
              target = strings;
              slot = 1;
              encoded = "";
              step = 0;
              continue decodeAll;
          }
        }
        checkLength = false;
      }
    }
  }

  final View view;
  final PlainBinding binding;

  ViewPropertySyncTask(PlainBinding binding, View view) {
    this.binding = binding;
    this.view = view;
  }

  @Override
  public void run() {
    boolean debugMode = ViewTracker.debugMode;
    // A HashSet drops duplicates, so descriptors that resolve to the same property register it
    // once.
    Set properties = new HashSet();

    for (PropertyDescriptor descriptor : binding.state.getDescriptors()) {
      ViewBinding property = binding.registry.findProperty(view, descriptor.getName());
      if (property != null) properties.add(property);
      if (debugMode) break;
    }
    // Tracked properties are registered before any value is read or written below.
    PlainBinding.setTrackedProperties(binding, properties);

    boolean changed = false;
    for (PropertyDescriptor descriptor : binding.state.getDescriptors()) {
      // The lookup is repeated per descriptor instead of reusing the first pass, so a name with no
      // match can be logged here.
      ViewBinding property = binding.registry.findProperty(view, descriptor.getName());
      if (property == null) {
        // decodedStrings[0] serves as a format string, with the view's text and the descriptor
        // name as its two arguments.
        Logger.log(PlainBinding.TAG, String.format(decodedStrings[0], view.toString(), descriptor.getName()));
        // Outside debugMode, a descriptor with no matching property is skipped.
        if (!debugMode) continue;
      }

      boolean wasApplying = binding.applying;
      // applying stays true for the read and write and is restored in finally to its earlier
      // value, so a nested sync does not clear the outer flag.
      binding.applying = true;
      try {
        Object currentValue = property.getValue(view);
        // Only the first value seen is kept as the original. A later sync therefore does not
        // replace it with a value this task already wrote.
        if (!binding.originalValues.containsKey(property)) binding.originalValues.put(property, currentValue);
        // Only a difference found by JsonMaps.equal triggers setValue and sets changed. For
        // example, a current value of 12 and a wanted value of 12 leave changed false.
        if (!JsonMaps.equal(currentValue, descriptor.getValue())) {
          property.setValue(view, descriptor.getValue());
          changed = true;
        }
      } catch (JSONException e) {
        // A failure on one property is logged with its name, and the loop moves on to the next
        // descriptor.
        Logger.logException(PlainBinding.TAG, decodedStrings[2] + property.getPropertyName(), e);
      } catch (PropertyException e) {
        Logger.logException(PlainBinding.TAG, decodedStrings[1] + property.getPropertyName(), e);
      } finally {
        binding.applying = wasApplying;
      }
      if (debugMode) break;
    }

    // A layout is requested only when at least one value was written and originalValues is not
    // empty.
    if (!binding.originalValues.isEmpty() && changed) {
      view.requestLayout();
    }
  }
}
