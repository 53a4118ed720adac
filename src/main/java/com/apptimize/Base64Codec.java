/*
 * Thin wrapper over android.util.Base64 with DEFAULT flags, so every caller decodes alike.
 */
package com.apptimize;

import android.util.Base64;

// Decodes Base64 text (data URIs, encoded hook jars).
class Base64Codec {
    static byte[] decode(String encoded) {
        return Base64.decode(encoded, Base64.DEFAULT);
    }
}
