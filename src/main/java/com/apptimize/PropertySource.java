/*
 * hasKey tells a missing key apart from a key that is present with a null value, which getValue
 * alone can't do.
 */
package com.apptimize;

// The named properties that PROPERTY conditions test for (null, existence).
interface PropertySource {
    boolean hasKey(String key);

    Object getValue(String key);
}
