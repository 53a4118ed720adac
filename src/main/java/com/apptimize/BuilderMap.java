/*
 * Wraps a StringBuilder in a string-keyed HashMap that is filled with two entries when
 * constructed. One entry maps one decoded literal to another. The other stores the builder's text
 * as it reads at that moment, so later appends to the builder never reach the map.
 */
package com.apptimize;

import java.util.HashMap;

final class BuilderMap extends HashMap<String, Object> {
    // Literals are XOR-encoded and decoded once at class load
    private final static String[] strings = new String[]{ // 0-2
            decode(""),
            decode(""),
            decode("")};
    final StringBuilder builder;

    /**
     * Each char is XORed with a key that cycles through 21, 59, 71, 41, 63 by position; for
     * example, index 7 gives 7 % 5 = 2 and so uses 71. XOR with the same key is its own inverse,
     * and interning lets equal literals share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    BuilderMap(StringBuilder builder) {
        super();
        this.builder = builder;
        put(strings[2], strings[0]);
        // The value is a snapshot; only the retained builder field reflects later changes.
        put(strings[1], this.builder.toString());
    }
}
