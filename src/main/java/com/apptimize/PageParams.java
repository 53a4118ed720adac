/*
 * A map of page parameters. The constructor stores the page class name under the caller's key, and
 * adds the parent activity class name and the adapter position under two fixed keys only when they
 * are non-null. The fields keep the raw arguments beside the map entries.
 */
package com.apptimize;

import java.util.HashMap;

final class PageParams extends HashMap<String, Object> {
    /**
     * Slot 1 is the key for the parent activity class name, and slot 0 the key for the adapter
     * position.
     */
    private static final String[] keys = {decode(""), decode("")};
    final String classKey;
    final Class classValue;
    final Class parentActivityClass;
    final Integer pageAdapterPosition;

    // Reverses the XOR mask applied to stored strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 108;
                    break;
                case 1:
                    mask = 9;
                    break;
                case 2:
                    mask = 27;
                    break;
                case 3:
                    mask = 60;
                    break;
                default:
                    mask = 106;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    PageParams(String key, Class cls, Class parentActivityClass, Integer pageAdapterPosition) {
        this.classKey = key;
        this.classValue = cls;
        this.parentActivityClass = parentActivityClass;
        this.pageAdapterPosition = pageAdapterPosition;
        // cls must be non-null, because its name is read unconditionally. A caller key equal to
        // one of the fixed keys is overwritten by the puts that follow.
        put(this.classKey, this.classValue.getName());
        if (this.parentActivityClass != null) {
            put(keys[1], this.parentActivityClass.getName());
        }
        if (this.pageAdapterPosition != null) {
            put(keys[0], this.pageAdapterPosition);
        }
    }
}
