/*
 * Looks a key up in a StringOverrides table and returns the override when there is one, otherwise
 * the key itself.
 */
package com.apptimize;

import java.util.Map;

/**
 * Resolves keys through a table of overrides, falling back to the key itself.
 */
class StringTable {
    /**
     * basePrefix must stay declared above prefixedName: static fields initialise in order, so
     * otherwise prefix would concatenate a still-null base and produce the text null in front.
     */
    private static final String basePrefix = decode("");
    private static final String prefixedName = prefix(decode(""));
    private static final Map<String, String> overrides = new StringOverrides();

    // Reverses the XOR mask applied to stored strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 75;
                    break;
                case 1:
                    mask = 30;
                    break;
                case 2:
                    mask = 85;
                    break;
                case 3:
                    mask = 39;
                    break;
                default:
                    mask = 67;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    private static String prefix(String param) {
        return basePrefix + param;
    }

    /**
     * An override mapped to null counts as no override, so the key itself comes back.
     */
    public static String resolve(String key) {
        String replacement = overrides.get(key);
        return replacement != null ? replacement : key;
    }
}
