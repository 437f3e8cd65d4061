// Stand-in for the juno utility library (not served by any registry): only the members this app calls.
package juno.util;

/** Lenient conversions: null or unparsable text gives the default (0 or false unless given). */
public final class Convert {
    private Convert() {
    }

    /** o's text; "" for null. */
    public static String toString(Object o) {
        return toString(o, "");
    }

    public static String toString(Object o, String def) {
        return o == null ? def : o.toString();
    }

    public static int toInt(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : toInt(toString(o, null), 0);
    }

    public static int toInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return (int) toDouble(s, def);
        }
    }

    public static long toLong(String s) {
        return toLong(s, 0L);
    }

    public static long toLong(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return (long) toDouble(s, def);
        }
    }

    public static float toFloat(String s, float def) {
        return (float) toDouble(s, def);
    }

    public static double toDouble(String s) {
        return toDouble(s, 0);
    }

    private static double toDouble(String s, double def) {
        try {
            return s == null ? def : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** "true" (any case) or "1" is true, other text false; null or empty gives def. */
    public static boolean toBool(String s, boolean def) {
        if (Strings.isEmpty(s)) return def;
        s = s.trim();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }
}
