/*
 * Accessor that resolves to the stored value under its key; when the key is absent it logs an
 * error and records MISSING_STORED_VALUE in the provider's error log, yet still returns whatever
 * the lookup gives. writeTo writes the key into JSON and validate does nothing.
 */
package com.apptimize;

import org.json.JSONObject;

class StoredValueKey extends Accessor {
  private String key;
  private ConfigProvider configProvider;

  public StoredValueKey(String key, ConfigProvider configProvider) {
    super(null);
    this.key = key;
    this.configProvider = configProvider;
  }

  @Override
  public Object resolve(EvaluationContext plainContext) {
    // The missing-key report happens on every resolve, so repeated lookups of an absent key record
    // repeated errors.
    if (!plainContext.getStoredValues().containsKey(key)) {
      Logger.error(Condition.TAG, strings[0]);
      configProvider.getErrorLog().record(ErrorCode.MISSING_STORED_VALUE);
    }
    // The lookup runs even after a miss, so the caller receives the map's result for the absent
    // key rather than an exception.
    return plainContext.getStoredValues().get(key);
  }

  @Override
  public void writeTo(JSONObject json) {
    json.put(strings[1], key);
  }

  @Override
  public void validate() {
  }

  private static final String[] strings;

  // Decodes the obfuscated string table.
  static {
    String[] encoded = {"", ""};
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      int pos = 0;
      if (chars.length > 0) do {
        int mask;
        switch (pos % 5) {
          case 0:
            mask = 51;
            break;
          case 1:
            mask = 22;
            break;
          case 2:
            mask = 18;
            break;
          case 3:
            mask = 123;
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
