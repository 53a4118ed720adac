/*
 * Converts between a BitmapDrawableValue and a JSON object, using a ViewSettings to load drawables
 * and map them to URIs. fromViewValue writes three entries: a metadata object, the display density
 * and the drawable's URI string. toViewValue reads a URI string, loads the drawable it names and
 * wraps it, rejecting anything that is not a BitmapDrawable. Every JSON key and error message
 * comes from a string table that the static initializer builds before any instance exists.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class BitmapDrawableConverter implements ValueConverter<JSONObject, BitmapDrawableValue> {
   private static final String tag;

   /**
    * Supplies resources for the display density and maps drawables to and from URIs.
    */
   private ViewSettings bitmapLoader;

   private static final String[] strings;

   // Decodes the string table.
   static {
      // Nine slots, filled one per pass of the outer loop; target and index name the slot that
      // receives the next finished string.
      String[] decoded = new String[9];
      String[] target = decoded;
      int index = 0;
      String encoded = "";
      // next selects which switch branch runs once the current string is finished; -1 reaches the
      // default branch, which fills slot 0 and moves on to slot 1.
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
         // State 0 runs the character transform and state 1 checks whether the whole buffer has
         // been processed; a one-character buffer starts in the transform.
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
                  // The key cycles through five values by position modulo 5, so characters five
                  // positions apart use the same key.
                  switch (pos % 5) {
                     case 0:
                        key = 62;
                        break;
                     case 1:
                        key = 74;
                        break;
                     case 2:
                        key = 106;
                        break;
                     case 3:
                        key = 89;
                        break;
                     default:
                        key = 66;
                        break;
                  }
                  // XOR with the position's key rewrites the character in place in the buffer.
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
            // Once pos reaches the end, the buffer becomes an interned string and the switch on
            // current stores it in the next slot.
            if (end <= pos) {
               String value = new String(buffer).intern();
               // Each case stores the string and advances index and next by one; case 7 fills slot
               // 8, publishes the array as strings and sets tag, so both statics are assigned only
               // on that path.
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
                     target = decoded;
                     index = 4;
                     encoded = "";
                     next = 3;
                     continue outer;
                  case 3:
                     target[index] = value;
                     target = decoded;
                     index = 5;
                     encoded = "";
                     next = 4;
                     continue outer;
                  case 4:
                     target[index] = value;
                     target = decoded;
                     index = 6;
                     encoded = "";
                     next = 5;
                     continue outer;
                  case 5:
                     target[index] = value;
                     target = decoded;
                     index = 7;
                     encoded = "";
                     next = 6;
                     continue outer;
                  case 6:
                     target[index] = value;
                     target = decoded;
                     index = 8;
                     encoded = "";
                     next = 7;
                     continue outer;
                  case 7:
                     target[index] = value;
                     strings = decoded;
                     tag = BitmapDrawableConverter.class.getSimpleName();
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

   public BitmapDrawableConverter(ViewSettings bitmapLoader) {
      this.bitmapLoader = bitmapLoader;
   }

   @Override
   public JSONObject fromViewValue(BitmapDrawableValue value) throws JSONException {
      BitmapDrawable valueDrawable = value.getDrawable();

      JSONObject result = new JSONObject();
      // The metadata is built from this converter and the drawable, and is put into the JSON as is
      // under its own key.
      Object metadata = new DrawableMetadata(this, valueDrawable);

      result.put(strings[2], metadata);
      // The float density is widened to double before it is stored; for example, a density of 2.0f
      // is written as 2.0.
      result.put(strings[3], (double) bitmapLoader.getResources().getDisplayMetrics().density);

      // A URI that cannot be built surfaces as a JSONException, the only checked exception this
      // method declares.
      try {
         result.put(strings[0], bitmapLoader.toUri(valueDrawable).toString());
      }
      catch (URISyntaxException e) {
         throw new JSONException(strings[1]);
      }
      return result;
   }

   @Override
   public BitmapDrawableValue toViewValue(JSONObject json) {
      // The inner try turns a URISyntaxException into a JSONException. The outer try rethrows
      // that, or any other Throwable, unchanged through sneakyThrow, because toViewValue declares
      // no exceptions.
      try {
         try {
            URI uri = new URI(json.getString(strings[8]));
            Drawable bmp = bitmapLoader.loadDrawable(uri);
            // Only a BitmapDrawable is accepted. A null load raises an exception whose message
            // includes the URI, and any other drawable type raises one naming both the URI and the
            // drawable.
            if (!(bmp instanceof BitmapDrawable)) {
               if (bmp == null) {
                  throw new PropertyException(strings[6] + uri);
               }
               throw new PropertyException(strings[5] + uri + strings[7] + bmp);
            }
            else {
               // The first constructor argument is passed as null; only the drawable is supplied.
               return new BitmapDrawableValue(null, (BitmapDrawable)bmp);
            }
         }
         catch (URISyntaxException e) {
            throw new JSONException(strings[4]);
         }
      }
      catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Class tokens for the two sides of the conversion: JSONObject is the source and
    * BitmapDrawableValue is the target.
    */
   @Override
   public Class<JSONObject> getSourceType() {
      return JSONObject.class;
   }

   @Override
   public Class<BitmapDrawableValue> getTargetType() {
      return BitmapDrawableValue.class;
   }

   // Rethrows checked exceptions without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so the throwable leaves unchanged. The
      // RuntimeException return type lets callers write throw sneakyThrow(...), although nothing
      // is ever returned.
      throw (T) thrown;
   }
}
