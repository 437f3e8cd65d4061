/*
 * Reads printer details on CUPS systems by running `lpoptions` and `lpstat` and parsing their text
 * output. `fillAttributes` runs `lpoptions` for the connection URI and make-and-model. It then
 * takes the driver from the `Interface` line of that printer's `lpstat` block, and uses
 * `TEXTONLY.ppd` when there is none.
 */
package zaldanor.conn.desktop.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import zaldanor.conn.desktop.DriverPrinter;

public class CupsUtils {

    /**
     * Joins all lines with the platform line separator, so an empty stream gives an empty string
     * rather than null.
     */
    public static String readLines(InputStream is, boolean close) throws IOException {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringJoiner nl = new StringJoiner(System.getProperty("line.separator"));
            for (;;) {
                String l = r.readLine();
                if (l == null) {
                    break;
                }
                nl.add(l);
            }
            return nl.toString();
        } finally {
            if (close) {
                is.close();
            }
        }
    }

    public static String readLines(java.lang.Process p, boolean close) throws IOException {
        String ret;
        ret = readLines(p.getInputStream(), close);
        if (ret != null) {
            return ret;
        }
        ret = readLines(p.getErrorStream(), close);
        if (ret != null) {
            return ret;
        }
        return "";
    }

    /**
     * A failed launch prints the stack trace and yields an empty string, so the parsers below
     * simply find nothing.
     */
    private static String executeRaw(String... args) {
        Runtime rt = Runtime.getRuntime();
        try {
            java.lang.Process p = rt.exec(args);
            return readLines(p, true);
        } catch (IOException ex) {
            ex.printStackTrace(System.out);
            return "";
        }
    }

    public static String findAttribute(String out, String attr, String separator, String eol) {
        String m = attr + separator;
        int ind = out.indexOf(m);
        if (ind != -1) {
            String key = out.substring(ind);
            ind = key.indexOf(eol);
            if (ind > 0) {
                return key.substring(key.indexOf(separator) + separator.length(), ind);
            } else {
                return key.substring(key.indexOf(separator) + separator.length());
            }
        }
        return null;
    }

    public static String findAttribute(String out, String attr) {
        return findAttribute(out, attr, "=", " ");
    }

    public static Map<String, StringBuilder> lpstat() {
        Map<String, StringBuilder> ret = new HashMap<>();
        // The leading line break lets the split below also match the first "printer " line. The
        // leftover "\r" becomes a blank first block, which is skipped.
        String out = "\r\n" + executeRaw("lpstat", "-l", "-p");
        String[] blocks = out.split("[\\r\\n]printer ");
        for (int i = 0; i < blocks.length; i++) {
            String block = blocks[i];
            if (block.trim().isEmpty()) {
                continue;
            }
            String[] lines = block.split("\\r?\\n");
            StringBuilder sb = null;
            String k = null;
            for (int j = 0; j < lines.length; j++) {
                String line = lines[j].trim();
                if (k == null) {
                    // The first word after "printer " is the name. Each later trimmed line is
                    // appended with ";", giving text like "Interface: /path;...". A repeated name
                    // replaces the earlier entry.
                    k = line.split("\\s+")[0];
                    sb = new StringBuilder();
                    ret.put(k, sb);
                } else {
                    sb.append(line);
                    sb.append(";");
                }
            }
        }
        return ret;
    }

    /**
     * Runs `lpstat` once and returns that printer's joined lines, or an empty string when the name
     * is not listed.
     */
    public static String lpstat(String printerName) {
        for (Map.Entry<String, StringBuilder> e : lpstat().entrySet()) {
            String k = e.getKey();
            StringBuilder v = e.getValue();
            if (k.equals(printerName)) {
                return v.toString();
            }
        }
        return "";
    }

    public static void fillAttributes(DriverPrinter p) {
        String out = executeRaw("lpoptions", "-p", p.getPrinterName());
        p.setPrinterConnection(findAttribute(out, "device-uri"));
        // A value with spaces comes quoted, as in printer-make-and-model='Local Raw Printer'.
        String model = findAttribute(out, "printer-make-and-model", "='", "' ");
        p.setPrinterManufacturer(model != null ? model : findAttribute(out, "printer-make-and-model"));
        String interFace = lpstat(p.getPrinterName());
        // The ": " and ";" delimiters match the joined format built by `lpstat()`.
        interFace = findAttribute(interFace, "Interface", ": ", ";");
        p.setPrinterDriver(interFace);
        if (interFace == null || interFace.isEmpty()) {
            p.setPrinterDriver("TEXTONLY.ppd");
        }
    }

}
