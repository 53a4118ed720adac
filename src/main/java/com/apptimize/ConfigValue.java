/*
 * Accessor that resolves to the context attribute stored under its key, writes that key into JSON
 * under a fixed name, and on validate logs a warning whose message has the key embedded between
 * two fixed parts.
 */
package com.apptimize;

import org.json.JSONObject;

class ConfigValue extends Accessor {
  private String key;

  public ConfigValue(String key) {
    super(null);
    this.key = key;
  }

  @Override
  public Object resolve(EvaluationContext ctx) {
    // The value comes straight from the attributes lookup, with no default or conversion.
    return ctx.getAttributes().get(key);
  }

  @Override
  public void writeTo(JSONObject json) {
    json.put(strings[2], key);
  }

  @Override
  public void validate() {
    Logger.warn(Condition.TAG, strings[0] + key + strings[1]);
  }

  private static final String[] strings;

  // Decodes the obfuscated string table.
  static {
    String[] encoded = {"", "", ""};
    String[] decoded = new String[encoded.length];
    // Same per-character XOR scheme as the other string tables, with this class's own five masks.
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      int pos = 0;
      if (chars.length > 0) do {
        int mask;
        switch (pos % 5) {
          case 0:
            mask = 123;
            break;
          case 1:
            mask = 77;
            break;
          case 2:
            mask = 104;
            break;
          case 3:
            mask = 17;
            break;
          default:
            mask = 95;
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
