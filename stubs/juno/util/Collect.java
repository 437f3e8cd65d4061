// Stand-in for the juno utility library (not served by any registry): only the members this app calls.
package juno.util;

import java.util.Arrays;
import java.util.List;

public final class Collect {
    private Collect() {
    }

    public static String join(List<String> items, String separator) {
        return String.join(separator, items);
    }

    /** The items separated by ", ". */
    public static String join(String[] items) {
        return join(Arrays.asList(items), ", ");
    }

    /** Same as join(List, String). */
    public static String joinToStr(List<String> items, String separator) {
        return join(items, separator);
    }

    /** array[index], or def when the index is out of range. */
    public static <T> T get(T[] array, int index, T def) {
        return index >= 0 && index < array.length ? array[index] : def;
    }
}
