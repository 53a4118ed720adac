/*
 * Parses text into a Long with Long.valueOf; malformed, overflowing or null text throws
 * NumberFormatException.
 */
package com.apptimize;

final class LongParser implements Deserializer<Long> {
    @Override
    public Long parse(String s) {
        return Long.valueOf(s);
    }
}
