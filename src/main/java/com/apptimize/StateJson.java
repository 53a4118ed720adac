/*
 * A JSONObject filled in its constructor from a ConfigRecord with the record's app info value, key
 * and token under three fixed keys; the record itself is kept as a field.
 */
package com.apptimize;

import org.json.JSONObject;

class StateJson extends JSONObject {
    final ConfigRecord record;
    private static final String[] KEYS = {decode(""), decode(""), decode(""),};

    // Strings are stored XOR-obfuscated with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    StateJson(ConfigRecord record) {
        this.record = record;
        // With org.json, putting a null value removes the key, so a record field that is null
        // leaves its key absent from the object instead of storing null.
        this.put(KEYS[0], this.record.appInfo.getValue());
        this.put(KEYS[2], this.record.key);
        this.put(KEYS[1], this.record.token);
    }
}
