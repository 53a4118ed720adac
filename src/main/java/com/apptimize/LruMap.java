/*
 * Caps a map at maxSize entries, evicting the least recently accessed entry after any insert that
 * pushes the size past that limit.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruMap<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;

    public LruMap(final int maxSize) {
        super(maxSize, 0.75f, true);
        this.maxSize = maxSize;
    }
    
    @Override
    protected boolean removeEldestEntry(final Map.Entry<K, V> entry) {
        return this.size() > this.maxSize;
    }
}
