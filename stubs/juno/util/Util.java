// Stand-in for the juno utility library (not served by any registry): only the members this app calls.
package juno.util;

public final class Util {
    private Util() {
    }

    public static boolean isEmpty(CharSequence s) {
        return Strings.isEmpty(s);
    }

    /** null, empty or only whitespace. */
    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    /** value, or def when value is null or empty. */
    public static <T extends CharSequence> T ifEmpty(T value, T def) {
        return isEmpty(value) ? def : value;
    }

    /** The text without leading and trailing whitespace; "" for null. */
    public static String trim(CharSequence s) {
        return s == null ? "" : s.toString().trim();
    }

    /** The text of every item, one after another (null as "null"). */
    public static String concat(Object... items) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) sb.append(item);
        return sb.toString();
    }

    /** Sleeps the current thread; an interrupt ends the wait early and stays flagged. */
    public static void delay(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** value rounded half up to the given decimal places, e.g. (2.345, 2) gives 2.35. */
    public static double roundAvoid(double value, int places) {
        double scale = Math.pow(10, places);
        return Math.round(value * scale) / scale;
    }
}
