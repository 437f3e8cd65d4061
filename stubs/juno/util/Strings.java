// Stand-in for the juno utility library (not served by any registry): only the members this app calls.
package juno.util;

public final class Strings {
    private Strings() {
    }

    /** null or of length 0. */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /** s without leading and trailing whitespace; "" for null. */
    public static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
