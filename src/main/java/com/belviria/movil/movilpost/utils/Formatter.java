/*
 * Static helpers that turn numbers, dates, URLs and key-value maps into display text. Amounts use
 * shared DecimalFormat instances with '.' as the decimal separator, and money strings are wrapped
 * by the template in AppConfigs. Every date pattern goes through fdate, which formats with
 * Android's DateFormat and upper-cases the result, so month names, day names and AM/PM markers
 * come out in capitals. Overloads taking millis or a Date first convert to a Calendar in the
 * default time zone.
 */
package com.belviria.movil.movilpost.utils;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;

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
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import juno.util.Collect;
import juno.util.Convert;
import juno.util.Strings;

/**
 * Define todas las funciones que se para el
 * formateo número, fechas, etc...
 *
 */
public final class Formatter {

    /**
     * The decimal separator is fixed regardless of locale; the two patterns below contain no
     * grouping.
     */
    private static final char DECIMAL_SEPARATOR = '.';
    /**
     * Always two decimals, e.g. 5 gives "5.00" and 1234.5 gives "1234.50".
     */
    private static final DecimalFormat MONEDA_FORMAT = newDecimalFormat("0.00", DECIMAL_SEPARATOR);
    /**
     * Up to seven decimals with trailing zeros dropped, e.g. 3.0 gives "3" and 2.5 gives "2.5".
     */
    private static final DecimalFormat NUMBER_FORMAT = newDecimalFormat("#.#######", DECIMAL_SEPARATOR);

    private static final Pattern urlPattern = Pattern.compile(
            "(?:^|[\\W])((ht|f)tp(s?)://|www\\.)"
                    + "(([\\w\\-]+\\.)+?([\\w\\-.~]+/?)*"
                    + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL
    );

    /**
     * Matches every character that is not a digit or a dot, so signs and commas are stripped as
     * well.
     */
    private static final Pattern toDoublePattern = Pattern.compile("[^\\d.]");

    private Formatter() {}

    /**
     * Only the decimal separator is set; other symbols come from the default locale.
     */
    public static DecimalFormatSymbols newDecimalSymbols(char separator) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(separator);
        return symbols;
    }

    public static DecimalFormat newDecimalFormat(String pattern, char separator) {
        return new DecimalFormat(pattern, newDecimalSymbols(separator));
    }

    /**
     * Replaces the %moneda% placeholder in the configured template with the amount text.
     */
    public static String fmoneda(String monto) {
        return AppConfigs.inst.formato_moneda.replace("%moneda%", monto);
    }

    public static String fmoneda(double monto) {
        return fmoneda(MONEDA_FORMAT.format(monto));
    }

    /**
     * Removes every space from the formatted result, including any the template adds.
     */
    public static String monedaSinEspacio(double monto) {
        return fmoneda(monto).replace(" ", "");
    }

    public static String fnum(double monto) {
        return NUMBER_FORMAT.format(monto);
    }

    /**
     * Strips everything but digits and dots before converting, e.g. "$1,234.50" becomes "1234.50"
     * and "-3" becomes "3".
     */
    public static double toDouble(String string) {
        string = toDoublePattern.matcher(string).replaceAll("");
        return Convert.toDouble(Strings.trim(string));
    }

    /**
     * Upper-cases the output, so for example "p. m." or month names appear in capitals.
     */
    static String fdate(String pattern, Calendar calendar) {
        return DateFormat.format(pattern, calendar).toString().toUpperCase();
    }

    public static String fdate(String pattern) {
        return fdate(pattern, Calendar.getInstance());
    }

    public static String fdate(String pattern, Date date) {
        return fdate(pattern, calendar(date));
    }

    static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return  calendar;
    }

    static Calendar calendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * Compares year, month and day as each calendar reports them in its own time zone.
     */
    public static boolean sonDelMismoDia(Calendar date1, Calendar date2) {
        return date1.get(YEAR) == date2.get(YEAR)
                && date1.get(MONTH) == date2.get(MONTH)
                && date1.get(DAY_OF_MONTH) == date2.get(DAY_OF_MONTH);
    }

    public static boolean esDeHoy(Calendar date) {
        return sonDelMismoDia(date, Calendar.getInstance());
    }

    public static boolean esDeHoy(Date date) {
        return esDeHoy(calendar(date));
    }

    /**
     * Builds a relative tag. Within the same year and month: on the same day, under one minute
     * gives seconds, under one hour gives minutes, under four hours gives hours, otherwise the
     * time with seconds. On an earlier day, a one-day gap gives "Ayer" and gaps of 2 to 7 give "N
     * Día(s)". Every other case gives dd/MM/yyyy. For example, 90 minutes ago yields hours = 1 and
     * "1 Hr".
     */
    public static String fechaTag(Calendar calendar) {
        Calendar current = Calendar.getInstance();
        long diff = current.getTimeInMillis() - calendar.getTimeInMillis();
        if (current.get(YEAR) == calendar.get(YEAR)
                && current.get(MONTH) == calendar.get(MONTH)) {
            if (current.get(DAY_OF_MONTH) == calendar.get(DAY_OF_MONTH)) {
                long hours = TimeUnit.MILLISECONDS.toHours(diff);
                if (hours == 0) {
                    long min = TimeUnit.MILLISECONDS.toMinutes(diff);
                    if (min == 0) {
                        long sec = TimeUnit.MILLISECONDS.toSeconds(diff);
                        return sec + " Sec";
                    }
                    return min + " Min";
                }
                else if (hours < 4) {
                    return hours + " Hr";
                }
                else {
                    return horaLarga(calendar);
                }
            } else {
                // diff now holds the difference in day numbers, not milliseconds, so dates in the
                // previous month fall through to the short date.
                diff = current.get(DAY_OF_MONTH) - calendar.get(DAY_OF_MONTH);
                if (diff == 1)
                    return "Ayer";
                else if (diff < 8)
                    return diff + " Día(s)";
            }
        }
        return fechaCorta(calendar);
    }

    public static String fechaTag(Date date) {
        return fechaTag(calendar(date));
    }

    public static String dayAsStr(Calendar calendar) {
        return fdate("dd", calendar);
    }

    public static String monthAsStr(Calendar calendar) {
        return fdate("MM", calendar);
    }

    public static String yearAsStr(Calendar calendar) {
        return fdate("yyyy", calendar);
    }

    public static String hourAsStr(Calendar calendar) {
        return fdate("HH", calendar);
    }

    public static String minuteAsStr(Calendar calendar) {
        return fdate("mm", calendar);
    }

    public static String secondAsStr(Calendar calendar) {
        return fdate("ss", calendar);
    }

    public static String fechaCorta(long millis) {
        return fechaCorta(calendar(millis));
    }

    public static String fechaCorta(Date date) {
        return fechaCorta(calendar(date));
    }

    public static String fechaCorta(Calendar calendar) {
        return fdate("dd/MM/yyyy", calendar);
    }

    public static String fechaLarga(long millis) {
        return fechaLarga(calendar(millis));
    }

    public static String fechaLarga(Date date) {
        return fechaLarga(calendar(date));
    }

    public static String fechaLarga(Calendar calendar) {
        // Long date with quoted literal words, e.g. weekday, day, month name and year, upper-cased
        // by fdate.
        return fdate("EEEE, d' de 'MMMM' de 'yyyy", calendar);
    }

    public static String horaCorta(long millis) {
        return horaCorta(calendar(millis));
    }

    public static String horaCorta(Date date) {
        return horaCorta(calendar(date));
    }

    public static String horaCorta(Calendar calendar) {
        // 12-hour clock with an AM/PM marker.
        return fdate("hh:mm aa", calendar);
    }

    public static String horaLarga(long millis) {
        return horaLarga(calendar(millis));
    }

    public static String horaLarga(Date date) {
        return horaLarga(calendar(date));
    }

    public static String horaLarga(Calendar calendar) {
        return fdate("hh:mm:ss aa", calendar);
    }

    public static String fechaHoraLarga(long millis) {
        return fechaHoraLarga(calendar(millis));
    }

    public static String fechaHoraLarga(Date date) {
        return fechaHoraLarga(calendar(date));
    }

    public static String fechaHoraLarga(Calendar calendar) {
        return fdate("dd/MM/yyyy, hh:mm:ss aa", calendar);
    }

    /**
     * The cast truncates toward zero, e.g. 2.7 gives 2 and -2.7 gives -2.
     */
    public static long ent(double number) {
        return (long) number;
    }

    /**
     * Fractional part with the sign of the input, e.g. -2.7 gives about -0.7, narrowed to float.
     */
    public static float dec(double number) {
        return (float) (number - ent(number));
    }

    /**
     * Returns the two digits after the separator in the money format, e.g. 12.5 gives "12.50" and
     * then "50"; \Q...\E makes the '.' a literal in the regex, and "" is returned if there is no
     * second part.
     */
    public static String f2dec(double monto) {
        String montoStr = MONEDA_FORMAT.format(monto);
        String[] split = montoStr.split("\\Q" + DECIMAL_SEPARATOR + "\\E");
        return Collect.get(split, 1, "");
    }

    public static String fromUrl(String text) {
        if (Strings.isEmpty(text))
            return text;

        Matcher matcher = urlPattern.matcher(text);

        return matcher.find()
                ? text.substring(matcher.start(1), matcher.end())
                : text;
    }

    public static Spanned linkOf(String s) {
        if (Strings.isEmpty(s))
            return new SpannableString("");

        if (!s.startsWith("http://") && !s.startsWith("https://")) {
            return new SpannableString(s);
        }
        return Html.fromHtml("<a href='" + s + "'>" + s + "</a>");
    }

    /**
     * Renders each entry as an HTML paragraph with the key bold and coloured, in the map's
     * iteration order. Entries whose key or converted value is empty are skipped.
     */
    public static Spanned detalles(Map<String, Object> map) {
        StringBuilder texto = new StringBuilder();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (Strings.isEmpty(key) || Strings.isEmpty(Convert.toString(value)))
                continue;

            texto.append("<p>")
                    .append("<strong><font color='#138D75'>")
                    .append(key)
                    .append(": ")
                    .append("</font></strong>")
                    .append(value)
                    .append("</p>");
        }
        return Html.fromHtml(texto.toString());
    }
}
