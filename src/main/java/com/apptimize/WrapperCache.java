package com.apptimize;

import java.util.Map;

public class WrapperCache {
    private final static String[] STRINGS = {
            decode(""), decode(""), decode(""), decode("")
    };

    private final static LruMap<CacheKey, MapWrapper> cache = new LruMap<CacheKey, MapWrapper>(10000);

    // Strings are stored XOR-ed with a five-character cyclic key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Get an object wrapper, keyed by class, tag, and index.
     * <p/>
     * It first looks for an existing wrapper stored with the appropriate key. If that's not found, it creates a new
     * MapWrapper around an {@link ObjectPathComponent} for the class, caches it, and returns the MapWrapper.
     *
     * @param clazz Class to create a wrapper for
     * @param tag   Tag of objects wanted from the wrapper
     * @param index Optional index of object to retrieve. null if not in a list.
     * @return MapWrapper around an object of class clazz which implements access to the object with tag.
     */
    public static MapWrapper getOrCreate(Class clazz, String tag, Integer index) {
        if (clazz == null) {
            throw new IllegalArgumentException(STRINGS[1]);
        }
        if (tag == null) {
            throw new IllegalArgumentException(STRINGS[0]);
        }

        CacheKey key = new CacheKey(clazz, tag, index);
        MapWrapper wrapper = cache.get(key);
        if (wrapper == null) {
            wrapper = new MapWrapper(new ObjectPathComponent(clazz, index, tag));
            cache.put(key, wrapper);
        }

        return wrapper;
    }

    static void decodeStringValue(Map<String, Object> mapChange) {
        Object value = mapChange.get(STRINGS[2]);
        if (value instanceof String) {
            mapChange.put(STRINGS[3], StringTable.resolve((String)value));
        }
    }
}
