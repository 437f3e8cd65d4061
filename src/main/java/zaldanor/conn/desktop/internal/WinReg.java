/*
 * Maps a root-key constant to the short root name reg.exe takes, runs reg query for a single value
 * with stderr merged into stdout, and scans the text output for that value's line. A line counts
 * only when the value name is followed by a REG_ type.
 */
package zaldanor.conn.desktop.internal;

/**
 * Reads string values from the Windows registry with the system's reg.exe.
 */
public final class WinReg {

    public static final int HKEY_CURRENT_USER = 0x80000001, HKEY_LOCAL_MACHINE = 0x80000002;

    private WinReg() {
    }

    /**
     * @param hkey HKEY_LOCAL_MACHINE (0x80000002) or HKEY_CURRENT_USER (0x80000001)
     * @return the value, or null when the key or the value does not exist
     */
    public static String readString(int hkey, String path, String key) throws Exception {
        String root;
        if (hkey == HKEY_LOCAL_MACHINE) {
            root = "HKLM";
        } else if (hkey == HKEY_CURRENT_USER) {
            root = "HKCU";
        } else {
            // An unknown root is rejected before any process is started.
            throw new IllegalArgumentException("hkey=" + hkey);
        }
        Process p = new ProcessBuilder("reg", "query", root + "\\" + path, "/v", key)
                .redirectErrorStream(true).start();
        // The output is read before waitFor, so the process can finish writing instead of blocking
        // on a full pipe.
        String out = CupsUtils.readLines(p, true);
        p.waitFor();
        // A value line reads "    <name>    REG_SZ    <value>".
        for (String line : out.split("\\r?\\n")) {
            String l = line.trim();
            if (l.startsWith(key)) {
                // Example: for key Version, the line "Version    REG_SZ    1.2" leaves "REG_SZ
                // 1.2", and the trimmed text after the first space gives "1.2".
                String rest = l.substring(key.length()).trim();
                if (rest.startsWith("REG_")) {
                    int sp = rest.indexOf(' ');
                    // A type with no data after it yields an empty string, not null.
                    return sp < 0 ? "" : rest.substring(sp).trim();
                }
            }
        }
        // Error text from reg is merged into the output but has no REG_ line after the name, so a
        // missing key or value ends here.
        return null;
    }
}
