/*
 * Builds a JSON message holding one constant entry, the captured view hierarchy and the manager's
 * updateId, and sends it through ShotManager.sendMessage. It then hands the same shot to
 * handleShot. The static initializer fills a five-entry string table that supplies the three JSON
 * keys, the constant value and a log message.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SendViewHierarchyTask extends Task {
  private static final String[] decodedStrings;

  // Decodes the obfuscated string constants.
  static {
    // Each pass XORs the current encoded string with a key chosen by index modulo 5 and interns
    // the result. Step runs from -1 to 3, so slots 0 through 4 are filled in order before the
    // array is published.
    String[] strings = new String[5];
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
              key = 3;
              break;
            case 1:
              key = 120;
              break;
            case 2:
              key = 5;
              break;
            case 3:
              key = 111;
              break;
            default:
              key = 126;
              break;
          }
          chars[index] = (char) (chars[index] ^ key);
          index++;
          checkLength = true;
          continue;
        }
        if (length <= index) {
          String value = new String(chars).intern();
          // Each case stores the finished string, then sets slot, encoded and step for the next
          // pass. Only case 3 publishes the array and leaves the outer loop.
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
              target = strings;
              slot = 3;
              encoded = "";
              step = 2;
              continue decodeAll;
            case 2:
              target[slot] = value;
              target = strings;
              slot = 4;
              encoded = "";
              step = 3;
              continue decodeAll;
            case 3:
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

  final JSONArray viewHierarchy;
  final Activity activity;
  final Bitmap shotBitmap;
  final ShotManager shotManager;

  SendViewHierarchyTask(ShotManager shotManager, JSONArray jsonArray, Activity activity, Bitmap bitmap) {
    this.shotManager = shotManager;
    this.viewHierarchy = jsonArray;
    this.activity = activity;
    this.shotBitmap = bitmap;
  }

  @Override
  public void run() {
    try {
      JSONObject jsonObject = new JSONObject();
      // Both key and value come from the table: entry 0 is the key and entry 4 is its value.
      jsonObject.put(decodedStrings[0], decodedStrings[4]);
      jsonObject.put(decodedStrings[2], viewHierarchy);
      jsonObject.put(decodedStrings[1], shotManager.updateId);
      ShotManager.sendMessage(shotManager, jsonObject);
    } catch (JSONException e) {
      // On a JSONException the message is not sent. The failure is logged with a fixed message and
      // without the exception.
      Logger.log(ShotManager.TAG, decodedStrings[3]);
    }
    // handleShot sits outside the try, so it runs whether or not building the message failed.
    ShotManager.handleShot(shotManager, activity, shotBitmap, viewHierarchy, false);
  }
}
