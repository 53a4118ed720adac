/*
 * Immutable box of four edge values plus a list index. Instances are either built directly, built
 * with every edge at -1 via ofIndex, or read from an object by reflection. The reflective path
 * finds four fields by name, reads each through a caller-supplied Method, and rethrows any failure
 * unchecked.
 */
package com.apptimize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class Insets {

    public final int top;
    public final int left;
    public final int bottom;
    public final int right;
    /**
     * For list items, {@link #index} is the index of the item inside the list.
     * For non-list items, ${@link #index} is unused.
     */
    public final int index;

    /**
     * Entries are used by position in fromReflection: entry 3 gives top, 1 left, 2 bottom and 0
     * right, so reordering this array changes which edge gets which value.
     */
    private final static String[] FIELD_NAMES = {
            decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Shared instance with every edge and the index set to -1.
     */
    public final static Insets EMPTY = ofIndex(-1);

    public Insets(int top, int left, int bottom, int right, int index) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.index = index;
    }

    // Strings are stored XOR-ed with a five-character cyclic key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Example: the sixth character (i = 5) uses the case 0 key again, since 5 % 5 = 0;
            // applying the XOR twice with the same key restores the input.
            switch (i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static Insets fromReflection(Class<?> clazz, Method invokeMethod, int index) {
        try {
            // Sampled once on entry, so the counter bump at the end depends on this value and not
            // on any change during the reads.
            int readCount = ReflectStats.readCount;
            final Field topField = FieldLookup.find(clazz, FIELD_NAMES[3]);
            final Field leftField = FieldLookup.find(clazz, FIELD_NAMES[1]);
            final Field bottomField = FieldLookup.find(clazz, FIELD_NAMES[2]);
            final Field rightField = FieldLookup.find(clazz, FIELD_NAMES[0]);

            // Each Field is passed as the receiver of invokeMethod with no arguments, and the
            // result is unboxed to int; a null or non-Integer result throws, and the catch
            // rethrows that exception.
            final int top = (int) invokeMethod.invoke(topField);
            final int left = (int) invokeMethod.invoke(leftField);
            final int bottom = (int) invokeMethod.invoke(bottomField);
            final int right = (int) invokeMethod.invoke(rightField);
            Insets insets = new Insets(top, left, bottom, right, index);
            // bump the global counter while the reflection counter is set
            if (readCount != 0) {
                int count = TaskRequest.count;
                count++;
                TaskRequest.count = count;
            }
            return insets;
        } catch (Throwable t) {
            // Any throwable, including checked reflection exceptions, leaves unchanged and
            // unwrapped.
            throw sneakyThrow(t);
        }
    }

    public static Insets ofIndex(int index) {
        return new Insets(-1, -1, -1, -1, index);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable propagates as is; the RuntimeException return
        // type only lets callers write throw.
        throw (T) thrown;
    }
}
