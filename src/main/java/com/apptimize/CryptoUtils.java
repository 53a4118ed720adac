/*
 * Checksums built with Adler32 over the sorted string forms of values, so equal collections or
 * maps give equal values in any order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

// Order-independent checksums that two processes compute alike for equal state.
public class CryptoUtils {
    static long checksum(Collection<?> values) {
        List<String> items = new ArrayList<String>();
        for (Object value : values) {
            items.add(String.valueOf(value));
        }
        // Sorting makes the iteration order irrelevant; an empty collection gives Adler32's
        // starting value.
        Collections.sort(items);
        Adler32 adler = new Adler32();
        for (String item : items) {
            byte[] bytes = item.getBytes();
            adler.update(bytes, 0, bytes.length);
            // The zero byte after each item keeps ["ab", "c"] apart from ["a", "bc"].
            adler.update(0);
        }
        return adler.getValue();
    }

    static long checksum(Map<?, ?> map) {
        List<String> entries = new ArrayList<String>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            entries.add(entry.getKey() + "=" + entry.getValue());
        }
        return checksum(entries);
    }

    static void updateChecksum(Adler32 adler, long value) {
        // Feeds the eight bytes most significant first; a value of 1 gives seven zero bytes, then
        // 1.
        for (int shift = 56; shift >= 0; shift -= 8) {
            adler.update((int) (value >>> shift) & 0xFF);
        }
    }
}
