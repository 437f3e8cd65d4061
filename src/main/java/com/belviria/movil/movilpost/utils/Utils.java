/*
 * Small static helpers that validate email text, normalize MAC addresses and truncate a Calendar
 * to the start of its day.
 */
package com.belviria.movil.movilpost.utils;

import android.util.Patterns;

import java.util.Calendar;
import java.util.Locale;

public final class Utils {

    private Utils() {
    }

    /**
     * True for null, empty or anything that is not one email address.
     */
    public static boolean notIsEmail(CharSequence text) {
        return text == null || !Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * Upper case, no blanks, '-' as ':'. For example " aa-bb-cc " gives "AA:BB:CC".
     */
    public static String limpiarMac(String mac) {
        return mac == null ? null : mac.trim().toUpperCase(Locale.ROOT).replace('-', ':');
    }

    /**
     * Keeps the day only: hour, minutes, seconds and milliseconds become 0.
     */
    public static void removeTime(Calendar c) {
        // Changes the Calendar passed in. HOUR_OF_DAY is set so that the AM/PM field does not
        // matter.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }
}
