/*
 * Estimates the memory taken by a message's values: fixed widths for primitives, a header plus
 * content for objects, and recursive sums for containers.
 */
package com.renrilin.messaging;

import com.renrilin.utils.ByteArray;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Rough sizes, in bytes of memory, of the values a message holds, for its getMessageSizeEstimate. A primitive counts
 * its width; an object counts a 16 byte header plus its content; null counts nothing.
 */
public class MessageSizeEstimator {

    private static final int OBJECT_OVERHEAD = 16;

    public static int sizeOf(boolean value) {
        return 1;
    }

    public static int sizeOf(byte value) {
        return 1;
    }

    public static int sizeOf(short value) {
        return 2;
    }

    public static int sizeOf(char value) {
        return 2;
    }

    public static int sizeOf(int value) {
        return 4;
    }

    public static int sizeOf(float value) {
        return 4;
    }

    public static int sizeOf(long value) {
        return 8;
    }

    public static int sizeOf(double value) {
        return 8;
    }

    public static int sizeOf(String value) {
        // Two bytes per char, so a 5-char string counts 16 + 10 = 26 bytes.
        return value == null ? 0 : OBJECT_OVERHEAD + 2 * value.length();
    }

    public static int sizeOf(byte[] value) {
        return value == null ? 0 : OBJECT_OVERHEAD + value.length;
    }

    /**
     * Message items give their own estimate; collections, maps and arrays count their elements.
     */
    public static int sizeOf(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof String) {
            return sizeOf((String) value);
        } else if (value instanceof byte[]) {
            return sizeOf((byte[]) value);
        } else if (value instanceof IMessageItem) {
            // The item counts its own fields and may call back into these methods for them.
            return ((IMessageItem) value).getMessageItemSizeEstimate();
        } else if (value instanceof ByteArray) {
            return OBJECT_OVERHEAD + ((ByteArray) value).length();
        } else if (value instanceof Class) {
            // A Class counts as its name string: "java.lang.String" has 16 chars and gives 16 + 32
            // = 48.
            return sizeOf(((Class<?>) value).getName());
        } else if (value instanceof Number || value instanceof Boolean || value instanceof Character || value instanceof Date) {
            // Boxed values and dates count a flat 16 + 8 = 24 whatever their real width.
            return OBJECT_OVERHEAD + 8;
        } else if (value instanceof Collection) {
            // Containers count one header plus each element's own estimate. Null elements add 0,
            // so a list of three nulls counts 16.
            int size = OBJECT_OVERHEAD;
            for (Object element : (Collection<?>) value) {
                size += sizeOf(element);
            }
            return size;
        } else if (value instanceof Map) {
            int size = OBJECT_OVERHEAD;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys and values both count: a map of "a" to the Integer 1 gives 16 + 18 + 24 =
                // 58.
                size += sizeOf(entry.getKey()) + sizeOf(entry.getValue());
            }
            return size;
        } else if (value instanceof Object[]) {
            int size = OBJECT_OVERHEAD;
            for (Object element : (Object[]) value) {
                size += sizeOf(element);
            }
            return size;
        }
        // Any other object counts only the header, whatever it holds.
        return OBJECT_OVERHEAD;
    }
}
