/*
 * Static formatting helpers for money, numbers, dates, relative time tags, URLs and HTML detail
 * lists. Number formats use '.' as the decimal separator whatever the locale, and money text is
 * placed into the app's configured formato_moneda pattern. Date helpers wrap Date or millisecond
 * values in a default Calendar and pass everything through fdate, which formats with Android's
 * DateFormat and upper-cases the result. fechaTag chooses between relative and absolute forms,
 * falling back on fechaCorta and horaLarga.
 */
package com.belviria.movil.movilpost.utils;

import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;

import com.belviria.movil.movilpost.config.AppConfigs;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import juno.util.Convert;
import juno.util.Util;

/**
 * # No pueden existir objetos de este tipo
 */
public final class Formato {

    private Formato() {
    }

    /**
     * MONEDA always shows two decimals with no grouping (1234.5 gives "1234.50"); NUMBER keeps up
     * to seven decimals and drops trailing zeros (2.50 gives "2.5"); DEC requires no integer
     * digits and gives exactly two decimals, for f2dec.
     */
    private static final DecimalFormat
            MONEDA_FORMAT = newDecimalFormat("0.00"),
            NUMBER_FORMAT = newDecimalFormat("#.#######"),
            DEC_FORMAT = new DecimalFormat(".00") {{
                setDecimalFormatSymbols(newDecimalSymbols());
                setMinimumFractionDigits(2);
            }}; // Solo tomar la parte decimal

    /**
     * Default symbols with the decimal separator forced to '.', so the decimal point does not
     * depend on the device locale.
     */
    public static DecimalFormatSymbols newDecimalSymbols() {
        DecimalFormatSymbols s = new DecimalFormatSymbols();
        s.setDecimalSeparator('.');
        return s;
    }

    public static DecimalFormat newDecimalFormat(String pattern) {
        return new DecimalFormat(pattern, newDecimalSymbols());
    }

    public static String fmoneda(String s) {
        // The number text replaces every %moneda% in the configured pattern; a pattern without it
        // comes back unchanged.
        return AppConfigs.inst.formato_moneda.replace("%moneda%", s);
    }

    public static String fmoneda(double n) {
        return fmoneda(MONEDA_FORMAT.format(n));
    }

    public static String monedaSinEspacio(double n) {
        // Removes every space, including any the configured pattern puts between symbol and
        // amount.
        return fmoneda(n).replace(" ", "");
    }

    public static String fnum(double n) {
        return NUMBER_FORMAT.format(n);
    }

    /**
     * Matches every character that is not a digit or a dot.
     */
    private static final Pattern toDoublePattern = Pattern.compile("[^\\d.]");

    public static double toDouble(String moneda) {
        // Strips symbols, spaces, commas and also any minus sign before parsing, e.g. "$ 1,234.50"
        // becomes "1234.50" and so 1234.5, while "-5" parses as 5.
        return Convert.toDouble(Util.trim(toDoublePattern.matcher(moneda).replaceAll("")));
    }

    static String fdate(String pattern, Calendar v) {
        // Upper-casing applies to the whole output, so month and day names and quoted literals
        // such as ' de ' in fechaLarga come out in capitals.
        return DateFormat.format(pattern, v).toString().toUpperCase();
    }

    public static String fdate(String pattern) {
        return fdate(pattern, Calendar.getInstance());
    }

    public static String fdate(String pattern, Date v) {
        return fdate(pattern, calendar(v));
    }

    /**
     * Uses the default time zone and locale of Calendar.getInstance.
     */
    static Calendar calendar(Date v) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(v);
        return calendar;
    }

    static Calendar calendar(long v) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(v);
        return calendar;
    }

    public static boolean sonDelMismoDia(Calendar a, Calendar b) {
        // Compares calendar fields rather than milliseconds, so any two instants on the same date
        // match.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
                a.get(Calendar.MONTH) == b.get(Calendar.MONTH) &&
                a.get(Calendar.DAY_OF_MONTH) == b.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean esDeHoy(Calendar v) {
        Calendar now = Calendar.getInstance();
        return sonDelMismoDia(v, now);
    }

    public static boolean esDeHoy(Date v) {
        return esDeHoy(calendar(v));
    }

    /**
     * Ejemplo de formato
     * <ul>
     * <li>2 Sec</li>
     * <li>7 Min</li>
     * <li>2 Hr</li>
     * <li>Ayer</li>
     * <li>2 Día(s)</li>
     * </ul>
     */
    public static String fechaTag(Calendar v) {
        Calendar now = Calendar.getInstance();

        // Obtener tiempo transcurrido
        long deltaInMillis = now.getTimeInMillis() - v.getTimeInMillis();

        // Relative forms are only used within the same month and year; e.g. with now on March 1
        // and v on February 28 the result is the short date, not "Ayer".
        if (now.get(Calendar.YEAR) == v.get(Calendar.YEAR) &&
                now.get(Calendar.MONTH) == v.get(Calendar.MONTH)) {

            // mismo día
            if (now.get(Calendar.DAY_OF_MONTH) == v.get(Calendar.DAY_OF_MONTH)) {
                // Same day: under an hour shows minutes, under a minute shows seconds, 1 to 3
                // hours shows hours, and 4 or more shows the clock time from horaLarga.
                long hours = TimeUnit.MILLISECONDS.toHours(deltaInMillis);
                if (hours == 0) {
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(deltaInMillis);
                    if (minutes == 0) {
                        return TimeUnit.MILLISECONDS.toSeconds(deltaInMillis) + " Sec";
                    } else return minutes + " Min";
                } else if (hours < 4) {
                    return hours + " Hr";
                } else return horaLarga(v);
            } else { // diferente día mismo mes
                // Day difference comes from day-of-month numbers, not elapsed time: 1 gives
                // "Ayer", 2 to 7 gives days, and 8 or more falls through to fechaCorta; e.g. on
                // the 10th, the 3rd gives "7 Día(s)".
                int days = now.get(Calendar.DAY_OF_MONTH) - v.get(Calendar.DAY_OF_MONTH);
                if (days == 1) return "Ayer";
                else if (days < 8) {
                    return days + " Día(s)";
                }
            }
        }

        return fechaCorta(v);
    }

    public static String fechaTag(Date v) {
        return fechaTag(calendar(v));
    }

    public static String dayAsStr(Calendar v) {
        return fdate("dd", v);
    }

    public static String monthAsStr(Calendar v) {
        return fdate("MM", v);
    }

    public static String yearAsStr(Calendar v) {
        return fdate("yyyy", v);
    }

    public static String hourAsStr(Calendar v) {
        return fdate("HH", v);
    }

    public static String minuteAsStr(Calendar v) {
        return fdate("mm", v);
    }

    public static String secondAsStr(Calendar v) {
        return fdate("ss", v);
    }

    public static String fechaCorta(long v) {
        return fechaCorta(calendar(v));
    }

    public static String fechaCorta(Date v) {
        return fechaCorta(calendar(v));
    }

    public static String fechaCorta(Calendar v) {
        return fdate("dd/MM/yyyy", v);
    }

    public static String fechaLarga(long v) {
        return fechaLarga(calendar(v));
    }

    public static String fechaLarga(Date v) {
        return fechaLarga(calendar(v));
    }

    public static String fechaLarga(Calendar v) {
        return fdate("EEEE, d' de 'MMMM' de 'yyyy", v);
    }

    public static String horaCorta(long v) {
        return horaCorta(calendar(v));
    }

    public static String horaCorta(Date v) {
        return horaCorta(calendar(v));
    }

    public static String horaCorta(Calendar v) {
        // hh is the 12-hour clock, so aa supplies the AM/PM marker.
        return fdate("hh:mm aa", v);
    }

    public static String horaLarga(long v) {
        return horaLarga(calendar(v));
    }

    public static String horaLarga(Date v) {
        return horaLarga(calendar(v));
    }

    public static String horaLarga(Calendar v) {
        return fdate("hh:mm:ss aa", v);
    }

    public static String fechaHoraLarga(long v) {
        return fechaHoraLarga(calendar(v));
    }

    public static String fechaHoraLarga(Date v) {
        return fechaHoraLarga(calendar(v));
    }

    public static String fechaHoraLarga(Calendar v) {
        return fdate("dd/MM/yyyy, hh:mm:ss aa", v);
    }

    public static long ent(double n) {
        // Casting truncates toward zero, so -2.7 gives -2.
        return (long) n;
    }

    public static float dec(double n) {
        // Keeps the sign of n, e.g. -2.75 gives -0.75, returned as a float.
        return (float) (n - ent(n));
    }

    public static String f2dec(double n) {
        // Takes the part after the separator, quoted with \Q and \E so '.' is not a regex
        // wildcard; 3.456 formats as "3.46" and gives "46", and 0.25 formats as ".25" and gives
        // "25".
        return DEC_FORMAT.format(n).split("\\Q" + DEC_FORMAT.getDecimalFormatSymbols().getDecimalSeparator() + "\\E")[1];
    }

    private static final Pattern urlPattern = Pattern.compile(
            "(?:^|[\\W])((ht|f)tp(s?)://|www\\.)(([\\w\\-]+\\.)+?([\\w\\-.~]+/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    public static String fromUrl(String v) {
        if (Util.isEmpty(v)) return v;

        Matcher m = urlPattern.matcher(v);
        String urlString;

        // si concuerda con una url
        if (m.find()) {
            urlString = v.substring(m.start(1), m.end());
        } else {
            // With no URL found, the text is returned as it is.
            urlString = v;
        }

        return urlString;
    }

    /**
     * Formatear para que el link sea clickeable
     */
    public static Spanned linkOf(String url) {
        if (Util.isEmpty(url)) {
            return new SpannableString("");
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return Html.fromHtml("<a href='" + url + "'>" + url + "</a>");
        } else {
            return new SpannableString(url);
        }
    }

    public static Spanned detalles(Map<String, ?> detalles) {
        StringBuilder builder = new StringBuilder();

        Set<? extends Map.Entry<String, ?>> set = detalles.entrySet();

        for (Map.Entry<String, ?> detalle : set) {
            String clave = detalle.getKey();
            String contenido = Convert.toString(detalle.getValue());

            // Entries whose key or string value is empty are skipped; each remaining one becomes a
            // paragraph with a bold, colored key, in the map's iteration order.
            if (Util.isEmpty(clave) || Util.isEmpty(contenido)) {
                continue;
            }
            builder.append("<p>");
            builder.append("<strong><font color='#138D75'>").append(clave).append(": ").append("</font></strong>").append(detalle.getValue());
            builder.append("</p>");
        }

        return Html.fromHtml(builder.toString());
    }

}
