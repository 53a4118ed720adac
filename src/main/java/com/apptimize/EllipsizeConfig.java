/*
 * Builds a fixed JSON object of ellipsize settings under keys unmasked when the class loads: one
 * entry holds Integer.MAX_VALUE and four hold the ordinals of TruncateAt START, MIDDLE, END and
 * MARQUEE.
 */
package com.apptimize;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject holding the ellipsize options, each mapped to the ordinal of its
 * TextUtils.TruncateAt value.
 */
final class EllipsizeConfig extends JSONObject {
    /**
     * Six keys, unmasked once at class load: slots 0, 1, 3, 4 and 5 name the entries, and slot 2
     * is the message logged on failure.
     */
    private static final String[] keys = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // Reverses the XOR mask applied to stored strings.
    private static String decode(String encoded) {
        // Each char is XORed with one of five masks picked by its index mod 5, so applying the
        // same masks again restores the input; the result is interned.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 105;
                    break;
                case 1:
                    mask = 39;
                    break;
                case 2:
                    mask = 126;
                    break;
                case 3:
                    mask = 72;
                    break;
                default:
                    mask = 45;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * The Default Ellipsize JSON Configuration
     */
    EllipsizeConfig() {
        super();
        try {
            // This entry holds a plain integer limit rather than an ordinal, unlike the four
            // entries after it.
            put(keys[1], Integer.MAX_VALUE);
            put(keys[3], TextUtils.TruncateAt.START.ordinal());
            put(keys[0], TextUtils.TruncateAt.MIDDLE.ordinal());
            put(keys[4], TextUtils.TruncateAt.END.ordinal());
            put(keys[5], TextUtils.TruncateAt.MARQUEE.ordinal());
        } catch (JSONException e) {
            // A failed put keeps the entries added before it and skips the rest.
            Logger.d(LogTags.TAG, keys[2], e);
        }
    }
}
