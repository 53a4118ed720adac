/*
 * Builds a JSONObject that starts with three integer entries, 0, 4 and 8. Their keys come from a
 * four-entry string table that the static initializer builds, and the remaining entry is passed to
 * Logger.d if a put fails.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class MetricsJsonObject extends JSONObject {
   private static final String[] keyNames;

   // Decodes the string table.
   static {
      // Four slots, filled in order 0 to 3, one per pass of the outer loop.
      String[] decoded = new String[4];
      String[] target = decoded;
      int index = 0;
      String encoded = "";
      int next = -1;
      outer:
      while (true) {
         int current = next;
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int pos = 0;
         int end = length;
         char[] buffer = chars;
         int state;
         // A one-character buffer starts in state 0, the transform; longer buffers start in state
         // 1, the completion check.
         if (length == 1) {
            state = 0;
         }
         else {
            state = 1;
         }
         while (true) {
            if (state == 0) {
               char[] work = buffer;
               int at = pos;
               while (true) {
                  char ch = work[at];
                  int key;
                  // Keys cycle by position modulo 5, so the key for a position repeats every five
                  // characters.
                  switch (pos % 5) {
                     case 0:
                        key = 72;
                        break;
                     case 1:
                        key = 7;
                        break;
                     case 2:
                        key = 25;
                        break;
                     case 3:
                        key = 5;
                        break;
                     default:
                        key = 56;
                        break;
                  }
                  // XOR with the position's key rewrites the character in place.
                  work[at] = (char) (ch ^ key);
                  pos++;
                  if (end != 0) {
                     break;
                  }
                  work = buffer;
                  at = end;
               }
               state = 1;
               continue;
            }
            // Completion check: once pos reaches the end, the buffer is interned and the switch on
            // current picks the slot it fills.
            if (end <= pos) {
               String value = new String(buffer).intern();
               // The default branch (current -1) fills slot 0, and cases 0 and 1 fill slots 1 and
               // 2. Case 2 fills slot 3, assigns keyNames and leaves the loop.
               switch (current) {
                  case 0:
                     target[index] = value;
                     target = decoded;
                     index = 2;
                     encoded = "";
                     next = 1;
                     continue outer;
                  case 1:
                     target[index] = value;
                     target = decoded;
                     index = 3;
                     encoded = "";
                     next = 2;
                     continue outer;
                  case 2:
                     target[index] = value;
                     keyNames = decoded;
                     break outer;
                  default:
                     target[index] = value;
                     target = decoded;
                     index = 1;
                     encoded = "";
                     next = 0;
                     continue outer;
               }
            }
            state = 0;
         }
      }
   }

   MetricsJsonObject() {
      super();
      // A JSONException is caught and logged under the metrics tag, so construction does not fail
      // because of a put; entries added before the failure remain.
      try {
         put(keyNames[0], 0);
         // Slot 1 is not used as a key here; it is the argument passed to Logger.d on failure.
         put(keyNames[2], 4);
         put(keyNames[3], 8);
      }
      catch (JSONException e) {
         Logger.d(LogTags.METRICS, keyNames[1], e);
      }
   }
}
