/*
 * Reads the current value of one view property and stores it in the binding's originalValues under
 * that property. A read failure is logged rather than thrown. The static initializer fills a
 * two-entry string table whose entries are used only as log message prefixes.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

class CapturePropertyTask extends Task {
  private static final String[] decodedStrings;

  // Decodes the obfuscated string constants.
  static {
    // Each pass of decodeAll XORs every character of the current encoded string with a key chosen
    // by index modulo 5. It then interns the result and stores it at slot, while step records
    // which slot comes next.
    String[] strings = new String[2];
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
              key = 74;
              break;
            case 1:
              key = 52;
              break;
            case 2:
              key = 62;
              break;
            case 3:
              key = 50;
              break;
            default:
              key = 98;
              break;
          }
          chars[index] = (char) (chars[index] ^ key);
          index++;
          checkLength = true;
          continue;
        }
        if (length <= index) {
          String value = new String(chars).intern();
          // The default branch runs first, with step at -1: it fills slot 0 and prepares slot 1.
          // Step 0 then fills slot 1, publishes the array and leaves the outer loop.
          switch (currentStep) {
            case 0:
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

  final ViewBinding property;
  final View view;
  final PlainBinding binding;

  CapturePropertyTask(PlainBinding plainBinding, ViewBinding viewBinding, View view) {
    this.binding = plainBinding;
    this.property = viewBinding;
    this.view = view;
  }

  @Override
  public void run() {
    try {
      // The value returned by getValue is stored with the ViewBinding itself as key, which ties it
      // to this property rather than to the view.
      binding.originalValues.put(property, property.getValue(view));
    } catch (JSONException e) {
      // On either failure nothing is stored for the property. The property name is appended to the
      // table entry that matches the exception type.
      Logger.logException(PlainBinding.TAG, decodedStrings[1] + property.getPropertyName(), e);
    } catch (PropertyException e) {
      Logger.logException(PlainBinding.TAG, decodedStrings[0] + property.getPropertyName(), e);
    }
  }
}
