// Stand-in for the juno utility library (not served by any registry): only the members this app calls.
package juno.text;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Formats {
    private Formats() {
    }

    /** A date format for the pattern. */
    public static DateFormat datef(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault());
    }

    /** The current date and time as "yyyy-MM-dd HH:mm:ss". */
    public static String datetime() {
        return datef("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
