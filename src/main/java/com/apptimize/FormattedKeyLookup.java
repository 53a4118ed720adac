/*
 * Accessor that resolves a value in two steps: it takes the URL format registered for its key,
 * builds a URL from that format, the context attributes and the experience id, and returns the
 * formatted value stored under that URL. It returns null when there are no formatted values or
 * when building the URL fails, logging the failure. writeTo writes the key only when it is
 * non-null and non-empty, and validate does nothing.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.json.JSONObject;

class FormattedKeyLookup extends Accessor {
  private String key;

  public FormattedKeyLookup(String s) {
    super(null);
    key = s;
  }

  @Override
  public Object resolve(EvaluationContext plainContext) {
    try {
      // Checking for no formatted values first avoids building a URL that could never match.
      if (plainContext.getFormattedValues() == null || plainContext.getFormattedValues().isEmpty()) {
        return null;
      }
      String s = Condition.buildUrl((String) plainContext.getUrlFormats().get(key), plainContext.getAttributes(), plainContext.getExperienceId());
      return plainContext.getFormattedValues().get(s);
    } catch (MalformedURLException e) {
      // Both failure kinds are logged with their exception and resolve to null rather than
      // propagating.
      Logger.severe(Condition.TAG, strings[0], e);
      return null;
    } catch (UnsupportedEncodingException e) {
      Logger.severe(Condition.TAG, strings[1], e);
      return null;
    }
  }

  @Override
  public void writeTo(JSONObject jSONObject) {
    // compareTo returns 0 only for equal strings, so this skips an empty key as well as a null
    // one.
    if (key != null && "".compareTo(key) != 0) {
      jSONObject.put(strings[2], key);
    }
  }

  @Override
  public void validate() {
  }

  // The name of the key format this accessor looks up.
  String getKeyName() {
    return key;
  }

  private static final String[] strings;

  // Decodes the obfuscated string table.
  static {
    String[] encoded = {"", "", ""};
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      int pos = 0;
      if (chars.length > 0) do {
        int mask;
        switch (pos % 5) {
          case 0:
            mask = 40;
            break;
          case 1:
            mask = 56;
            break;
          case 2:
            mask = 34;
            break;
          case 3:
            mask = 91;
            break;
          default:
            mask = 18;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ mask);
        pos++;
      } while (pos < chars.length);
      decoded[index] = new String(chars).intern();
    }
    strings = decoded;
  }
}
