// Stand-in for the juno utility library (not served by any registry): only the members this app calls.
package juno.text;

import java.util.ArrayList;
import java.util.List;

public final class Texts {
    private Texts() {
    }

    /** Cuts text longer than max to max characters, the last three being "...". */
    public static String abbreviate(String text, int max) {
        if (text == null || text.length() <= max) return text;
        return max < 4 ? text.substring(0, max) : text.substring(0, max - 3) + "...";
    }

    /**
     * Splits text at every literal occurrence of separator into a mutable list. Empty parts are
     * kept (also trailing ones) unless ignoreEmpty is true.
     */
    public static List<String> splitNonRegex(String text, String separator, boolean ignoreEmpty) {
        List<String> parts = new ArrayList<>();
        int from = 0;
        for (int i; (i = text.indexOf(separator, from)) != -1; from = i + separator.length()) {
            add(parts, text.substring(from, i), ignoreEmpty);
        }
        add(parts, text.substring(from), ignoreEmpty);
        return parts;
    }

    private static void add(List<String> parts, String part, boolean ignoreEmpty) {
        if (!ignoreEmpty || !part.isEmpty()) parts.add(part);
    }
}
