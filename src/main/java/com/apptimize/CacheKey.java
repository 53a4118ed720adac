/*
 * Value key built from a class, a name and an optional index. Two keys are equal only when all
 * three parts match, and a null part matches only null. Hashing uses the usual multiply-by-31
 * scheme. As a side effect, hashing also bumps a shared counter in KeyStats whenever
 * TaskRequest.count is nonzero.
 */
package com.apptimize;

class CacheKey {

    private final Class<?> clazz;
    private final String name;
    private final Integer index;

    public CacheKey(Class<?> clazz, String name, Integer index) {

        this.clazz = clazz;
        this.name = name;
        this.index = index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CacheKey cacheKey = (CacheKey) o;

        if (clazz != null ? !clazz.equals(cacheKey.clazz) : cacheKey.clazz != null) return false;
        if (name != null ? !name.equals(cacheKey.name) : cacheKey.name != null) return false;
        return index != null ? index.equals(cacheKey.index) : cacheKey.index == null;

    }

    @Override
    public int hashCode() {
        // The counter is read before the hash is built and written back only inside the condition,
        // so hashing while TaskRequest.count is zero leaves KeyStats unchanged.
        int hashCount = KeyStats.hashCount;
        int result = clazz != null ? clazz.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        // Example: with the class and name null and index 1, the result is 31 * (31 * 0 + 0) + 1 =
        // 1.
        result = 31 * result + (index != null ? index.hashCode() : 0);
        // bump the shared hash counter while the global counter is set
        if (TaskRequest.count != 0) {
            hashCount++;
            KeyStats.hashCount = hashCount;
        }
        return result;
    }
}
