// Stand-in for the juno utility library (not served by any registry): only the members this app calls.
package juno.util;

public final class Numbers {
    private Numbers() {
    }

    /** A plain decimal number: optional sign, digits, optional fraction ("12", "-3.5"). */
    public static boolean isNumber(String s) {
        return s != null && s.matches("[-+]?\\d+(\\.\\d+)?");
    }
}
