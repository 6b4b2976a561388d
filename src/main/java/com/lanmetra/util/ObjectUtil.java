package com.lanmetra.util;

public final class ObjectUtil {

    private ObjectUtil() {
    }

    /** Null-safe equals: two nulls are equal, a null and a non-null are not. */
    public static boolean equal(Object a, Object b) {
        // Uses a.equals(b), so b may be null whenever a is not.
        return (a == null) ? (b == null) : a.equals(b);
    }

    /** Same as equal. */
    public static boolean isEqual(Object a, Object b) {
        return equal(a, b);
    }
}
